package com.jalvora.id_638564403804898758.modules;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.graphics.LoadingView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class GenericWebFragment extends MainFragment {

    /**
     * These codes are only returned by checkUrl and compared in interceptEvent, so only their
     * being distinct matters. INTERCEPT_NONE means the WebView keeps the URL.
     */
    private static final int INTERCEPT_NONE = 0;
    private static final int INTERCEPT_SMS = 898989;
    private static final int INTERCEPT_TEL = 787878;
    private static final int INTERCEPT_MAILTO = 676767;
    private static final int INTERCEPT_HTTP = 565656;
    private static final int INTERCEPT_INTENT = 191919;

    /**
     * Set from the "url" argument, replaced by onRedrawView, and loaded again on every
     * onCreateView.
     */
    private String baseURL = "";
    private JsonHelper.DesignHelper designHelper;
    private WebView mWebview;
    FrameLayout flContainer;
    ProgressWheel progressBarLoader;

    /**
     * True from creation and each onResume until runnableTimeCheck runs 300 ms after
     * checkFirstLoad posted it.
     */
    private boolean firstLoad = true;
    Handler handler;
    /**
     * Makes onPageFinished reveal the WebView only once per resume.
     */
    private boolean didAnim = false;

    private enum NavigationMode {DISABLED, SAME, NEW}

    /**
     * Selects what shouldOverrideUrlLoading does with plain http links; SAME loads them in this
     * WebView.
     */
    private static final NavigationMode NAVIGATION_MODE = NavigationMode.SAME;


    private Runnable runnableTimeCheck = new Runnable() {
        public void run() {
            firstLoad = false;
        }
    };

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        // Null data is ignored. Otherwise the URL of the first "content" entry is loaded, and a
        // missing key leaves baseURL unchanged because the assignment happens only after getString
        // succeeds.
        if (moduleData == null) return;
        try {
            baseURL = moduleData.getModuleClasses().getJSONArray("content").getJSONObject(0).getString("url");
            mWebview.loadUrl(baseURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) baseURL = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        designHelper = super.getLayoutHelper();

        // Only a retained instance can reach the else branch with flContainer still set.
        if (flContainer == null) {
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }

            flContainer = new FrameLayout(getActivity());
            flContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            flContainer.setForegroundGravity(Gravity.CENTER);

            mWebview = new WebView(getActivity());
            mWebview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            flContainer.addView(mWebview);

            WebSettings webSettings = mWebview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);


            // Stays hidden behind the loader until onPageFinished.
            mWebview.setVisibility(View.INVISIBLE);

            // The loader is tinted with the top bar background color.
            int loadingColor = Color.parseColor(designHelper.getContent().getColors().getTopbar_background());
            progressBarLoader = LoadingView.getLoadingView(getActivity(), loadingColor);
            flContainer.addView(progressBarLoader);

        } else {
            ViewGroup parent = (ViewGroup) flContainer.getParent();
            if (parent != null) {
                parent.removeView(flContainer);
            }
        }

        // Runs in both branches, so each new view hides the WebView and loads baseURL again. While
        // firstLoad is true, checkFirstLoad then starts the 300 ms window and loads baseURL a
        // second time.
        mWebview.setWebViewClient(webViewClient);
        mWebview.setVisibility(View.INVISIBLE);
        mWebview.loadUrl(baseURL);
        checkFirstLoad(baseURL);
        super.onCreateView(inflater, container, savedInstanceState);

        return flContainer;
    }


    //WebViewClient.
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true means the WebView does not load the URL itself.
            boolean handled = true;
            if (!interceptEvent(url)) {
                switch (NAVIGATION_MODE) {
                    case DISABLED:
                        checkFirstLoad(url);
                        break;
                    case SAME:
                        // SAME loads the URL explicitly and also returns false.
                        view.loadUrl(url);
                        handled = false;
                        break;
                    case NEW:
                        // NEW opens an external viewer only after the first-load window has
                        // closed. Inside the window, checkFirstLoad loads the URL in this WebView
                        // instead.
                        if (checkFirstLoad(url)) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                        break;
                }
            }
            return handled;
        }

        private void intentSMS(String url) {

            Pattern pattern;
            Matcher matcher;

            // The number is the part before the first '/' and the body is the rest. For example,
            // "smsto:123/hi" gives number "123" and body "hi", and "smsto:123" gives number "123"
            // and an empty body.
            final String PATTERN = "smsto:([^/]*)/?(.*)";

            pattern = Pattern.compile(PATTERN);
            matcher = pattern.matcher(url);

            String telNo = "", smsBody = "";

            while (matcher.find()) {
                telNo = matcher.group(1);
                smsBody = matcher.group(2);
            }

            // The number goes into an "sms:" URI and the body into the "sms_body" extra.
            Uri smsUri = Uri.parse("sms:" + telNo);
            Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
            intent.putExtra("sms_body", smsBody);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
            }
        }

        private void intentMail(MailTo mailTo) {
            Intent email = new Intent(Intent.ACTION_SEND);

            email.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            email.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            email.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

            email.setType("message/rfc822");

            startActivity(Intent.createChooser(email, "Choose an Email client :"));
        }

        // Returns false only for plain http links, leaving them to the navigation mode. Every
        // other kind is consumed here, and SMS simply reaches the end of the switch.
        private boolean interceptEvent(String url) {

            switch (checkUrl(url)) {

                case INTERCEPT_HTTP:
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    String link = url.replace("external://", "");
                    i.setData(Uri.parse(link.startsWith("http://") || link.startsWith("https://") ? link : "http://" + link));
                    startActivity(i);
                    break;

                case INTERCEPT_MAILTO:
                    final MailTo mailTo = MailTo.parse(url);
                    intentMail(mailTo);
                    break;

                case INTERCEPT_TEL:
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
                    }
                    break;

                case INTERCEPT_NONE:
                    return false;

                case INTERCEPT_INTENT:
                    if (url.startsWith("intent://")) {
                        url = url.replace("intent://", "http://");
                    }
                    try {
                        Uri uri = Uri.parse(url);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(viewIntent);
                    } catch (ActivityNotFoundException ane) {
                        Log.e("WEBMODULE", "Activity Not Found");
                        ane.printStackTrace();
                        Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
                    } catch (NullPointerException npe) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
                        npe.printStackTrace();
                    }
                    break;

                case INTERCEPT_SMS:
                    intentSMS(url);

            }
            return true;
        }

        private int checkUrl(String url) {
            if (url.startsWith("mailto:")) {
                return INTERCEPT_MAILTO;
            } else if (url.startsWith("tel:")) {
                return INTERCEPT_TEL;
            } else if (url.startsWith("smsto:")) {
                return INTERCEPT_SMS;
            } else if (url.toLowerCase().startsWith("external:")) {
                return INTERCEPT_HTTP;
            } else if (!url.toLowerCase().startsWith("intent://") && url.toLowerCase().startsWith("http")) {
                return INTERCEPT_NONE;
            }
            return INTERCEPT_INTENT;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // On the first finished page, the loader is hidden and the WebView shown. Later loads
            // skip this until onResume clears didAnim.
            if (!didAnim) {

                progressBarLoader.setAlpha(1);
                progressBarLoader.animate()
                        .alpha(0)
                        .setDuration(200)
                        .setListener(null)
                        .start();
                progressBarLoader.setVisibility(View.GONE);

                mWebview.setAlpha(1);
                mWebview.setVisibility(View.VISIBLE);
                didAnim = true;

            }
            super.onPageFinished(view, url);
            setScreenShotReady();
        }

    };

    /**
     * While firstLoad is true, it posts runnableTimeCheck on a new Handler for 300 ms, loads the
     * URL and returns false. Once the window has closed, it removes any pending callback and
     * returns true.
     */
    private boolean checkFirstLoad(String url) {

        if (handler != null && !firstLoad) {
            handler.removeCallbacks(runnableTimeCheck);
            return true;
        } else if (firstLoad) {
            handler = new Handler();
            handler.postDelayed(runnableTimeCheck, 300);
            mWebview.loadUrl(url);
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {

        // Go back in the web history if there is any
        boolean handled;


        // Back moves through the WebView's history first and falls to the base class only when no
        // earlier page exists.
        if (mWebview.canGoBack()) {
            mWebview.goBack();
            handled = true;
        } else {
            handled = super.onBackPressed();
        }


        return handled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views were built with the Activity of this view; the next onCreateView builds
        // them again with the new one and loads baseURL into the new WebView.
        flContainer.removeView(mWebview);
        // flContainer is set to null after the WebView is destroyed, so the next onCreateView
        // builds a new container and WebView.
        mWebview.destroy();
        flContainer = null;
    }

    @Override
    public void onResume() {
        // Reopens the first-load window and lets the next finished page reveal the WebView again.
        firstLoad = true;
        didAnim = false;
        super.onResume();
    }
}
