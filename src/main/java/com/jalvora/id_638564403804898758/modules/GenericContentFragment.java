/*
 * Shows an HTML fragment from the fragment's arguments in a WebView, wrapped in a stylesheet built
 * from the design helper. On creation it collects every sptevent module id in that HTML, downloads
 * each module through the base class, saves the results and maps each id to its mod_type. Once
 * that download callback has run, a tap on such a link swaps in the matching module fragment.
 * Every other link is handed to other apps through intents. The container and WebView survive
 * while the fragment is retained, and MyChromeClient moves full-screen video into a separate layer
 * on top of the WebView.
 */
package com.jalvora.id_638564403804898758.modules;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.Util;
import com.jalvora.id_638564403804898758.font.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericContentFragment extends MainFragment {

    /**
     * Shared by all instances and used here only to check that a downloaded mod_type has a
     * registered module before switching to it.
     */
    private static final ModulesList modulesList = new ModulesList();
    /**
     * These codes are only returned by interceptEvent and compared in shouldOverrideUrlLoading, so
     * their values matter only in being distinct.
     */
    private static final int INTERCEPT_EVENT = 454545;
    private static final int INTERCEPT_HTTP = 565656;
    private static final int INTERCEPT_MAILTO = 676767;
    private static final int INTERCEPT_TEL = 787878;
    private static final int INTERCEPT_NONE = 898989;
    private JsonHelper.DesignHelper designHelper;
    /**
     * Filled by extractsptEvents in page order, with duplicates kept. onSimpleDownloadCallBack
     * pairs entry i with result[i], so it must keep the order the download URLs were built in.
     */
    ArrayList<String> arrayListModIds;
    String html = "";
    private FrameLayout flContainer;
    /**
     * Maps a module id to its mod_type. Ids whose downloaded JSON failed to parse never get an
     * entry.
     */
    private HashMap<String, String> idContentHM = new HashMap<>();

    WebView mWebview;
    FrameLayout frameLayoutVideoTarget;
    /**
     * Stays false until the download callback has run, so sptevent taps before then do nothing.
     */
    boolean additionalFilesDone = false;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    //WebViewClient.
    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every branch ends in returning true, so the WebView never loads a tapped URL itself
            // and every link is routed through this switch.
            switch (interceptEvent(url)) {
                case INTERCEPT_EVENT:
                    if (additionalFilesDone) {
                        // The id is read the way extractsptEvents reads it, with or without '='.
                        String modId = url.replaceFirst(".*\\?id=?", "");
                        String moduleType = idContentHM.get(modId);
                        // A tap on a module with no known type (no entry in idContentHM, for
                        // example because its download did not parse) is ignored.
                        if (modulesList.getModuleForKey(moduleType) != null) {
                            switchFragmentInContainer(modId, moduleType);
                        }
                    }
                    break;
                case INTERCEPT_HTTP:
                    if (url.startsWith("external://")) {
                        url = url.replace("external://", "");
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    break;

                case INTERCEPT_MAILTO:
                    // Only reached for URLs starting with "mailto:", which is the form
                    // MailTo.parse accepts.
                    final MailTo mailTo = MailTo.parse(url);
                    intentMail(mailTo);
                    break;

                case INTERCEPT_TEL:
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
                    }

                    break;
                // INTERCEPT_NONE lands here and is sent to an ACTION_VIEW intent. A scheme no app
                // handles only shows a toast.
                default:
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
                    }
            }
            return true;

        }

        // Puts the single mailto recipient, subject and body into a send intent. The rfc822 type
        // makes the chooser offer mail apps.
        private void intentMail(MailTo mailTo) {
            Intent email = new Intent(Intent.ACTION_SEND);

            email.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            email.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            email.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

            email.setType("message/rfc822");

            startActivity(Intent.createChooser(email, "Choose an Email client:"));
        }

        private int interceptEvent(String url) {
            if (url.startsWith("sptevent://")) {
                return INTERCEPT_EVENT;
            } else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("external://")) {
                return INTERCEPT_HTTP;
            } else if (url.startsWith("mailto:")) {
                return INTERCEPT_MAILTO;
            } else if (url.startsWith("tel:")) {
                return INTERCEPT_TEL;
            }
            return INTERCEPT_NONE;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished load, including the reload done in each onResume.
            setScreenShotReady();
        }

    };


    /**
     * Redraw data is ignored; the content comes only from the "html" argument.
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleData) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before extractsptEvents runs, because that method matches against this
        // field.
        html = getArguments().getString("html");
        ArrayList<String> moduleEvents = extractsptEvents();
        ArrayList<String> moduleUrls = new ArrayList<>();

        // With no module links nothing is downloaded and additionalFilesDone stays false, which is
        // harmless because the page then has no sptevent links to tap.
        if (moduleEvents.size() > 0) {
            for (int i = 0; i < moduleEvents.size(); i++) {
                // For id "42" this builds <api_url><api_modules_url>/42?<api_android_request>, one
                // URL per id in the same order as arrayListModIds.
                moduleUrls.add(getString(R.string.api_url) + getString(R.string.api_modules_url) + "/" + moduleEvents.get(i) + "?" + getString(R.string.api_android_request));
            }
            super.startSimpleDownload(moduleUrls, getTag());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getActionBarTextView().setText(getArguments().getString("title"));

        // loadWebview reads designHelper, so it has to be set here before the first load and
        // before the reload in onResume.
        designHelper = super.getLayoutHelper();

        // With retained instances the fragment outlives the Activity, but onDestroyView lets go
        // of its views, so they are built again with the current Activity. The else branch only
        // detaches a container that is still kept from its previous parent.
        if (flContainer == null) {
            // The instance is retained only outside swipe tabs, which is what lets flContainer
            // still be set on a later onCreateView.
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            flContainer = new FrameLayout(getActivity());
            flContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            mWebview = new WebView(getActivity());
            mWebview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // The container shows the foreground color, while loadWebview gives the WebView the
            // background color.
            flContainer.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
            flContainer.addView(mWebview);

            WebSettings webSettings = mWebview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            // Cached copies of resources are used whenever present, even if they are stale, and
            // the network is used only on a cache miss.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            loadWebview();

            mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Created here but only added to the container while a custom view is showing.
            frameLayoutVideoTarget = new FrameLayout(getActivity());
            frameLayoutVideoTarget.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            MyChromeClient mChromeClient = new MyChromeClient();
            mWebview.setWebViewClient(webViewClient);
            mWebview.setWebChromeClient(mChromeClient);


        } else {
            ViewGroup parent = (ViewGroup) flContainer.getParent();
            if (parent != null) {
                parent.removeView(flContainer);
            }
        }

        // The base implementation is called only for its side effects; its returned view is
        // discarded in favor of flContainer.
        super.onCreateView(inflater, container, savedInstanceState);

        return flContainer;
    }

    @Override
    public void onSimpleDownloadCallBack(String[] result) {
        // Expects result to hold one entry per id in arrayListModIds, in the same order. Every
        // result is saved first, then each is parsed for its mod_type.
        String[] modIdsArr = new String[arrayListModIds.size()];
        arrayListModIds.toArray(modIdsArr);
        Util.saveJson(getActivity(), getAppId(), modIdsArr, result);

        for (int i = 0; i < result.length; i++) {
            try {
                JSONObject moduleJson = new JSONObject(result[i]);
                this.idContentHM.put(modIdsArr[i], moduleJson.getString("mod_type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Set even when some results failed to parse, so the ids that did parse become tappable.
        additionalFilesDone = true;
    }

    private ArrayList<String> extractsptEvents() {

        Pattern pattern;
        Matcher matcher;
        final String PATTERN = "sptevent://module.event\\?id=?([0-9]+)";

        pattern = Pattern.compile(PATTERN);
        matcher = pattern.matcher(html);

        // Replaced on every call, so the id list always reflects the current html.
        arrayListModIds = new ArrayList<>();

        while (matcher.find()) {
            arrayListModIds.add(matcher.group(1));
        }

        return arrayListModIds;
    }

    /**
     * Looks up the title view in the Activity's layout, not in this fragment's view, and casts it
     * to CustomTextView.
     */
    private CustomTextView getActionBarTextView() {
        return (CustomTextView) getActivity().findViewById(R.id.actionbar_title);
    }


    /**
     * On show, it hides the action bar and system bars, layers the video view over the hidden
     * WebView and keeps the screen on. onHideCustomView undoes each step.
     */
    private class MyChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view,
                                     CustomViewCallback callback) {

            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            mCustomViewCallback = callback;
            frameLayoutVideoTarget.addView(view);
            // The target is added here and removed in onHideCustomView, so a show has to be
            // followed by a hide before the next show; otherwise the target would be added while
            // it still has a parent.
            flContainer.addView(frameLayoutVideoTarget);
            mCustomView = view;
            mWebview.setVisibility(View.GONE);
            frameLayoutVideoTarget.setVisibility(View.VISIBLE);
            frameLayoutVideoTarget.bringToFront();

            hideSystemUI();

        }

        private void hideSystemUI() {


            // Set the content to appear under the system bars so that the content
            // doesn't resize when the system bars hide and show.
            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            // Both window flags are cleared again by showSystemUI.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= 16) {
                // These flags hide the status and navigation bars and lay the content out as
                // though they were gone.
                int mUIFlag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                getActivity().getWindow().getDecorView().setSystemUiVisibility(mUIFlag);
            }

        }

        private void showSystemUI() {

            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= 14) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

        @Override
        public void onHideCustomView() {

            // A hide with no shown view, or after the fragment has detached, does nothing.
            // Clearing mCustomView makes a repeated hide a no-op.
            if (mCustomView != null && getActivity() != null) {

                ((AppCompatActivity) getActivity()).getSupportActionBar().show();

                showSystemUI();
                mCustomView.setVisibility(View.GONE);
                frameLayoutVideoTarget.removeView(mCustomView);
                mCustomView = null;
                frameLayoutVideoTarget.setVisibility(View.GONE);
                flContainer.removeView(frameLayoutVideoTarget);
                // The WebChromeClient callback is notified only after the video views have been
                // detached.
                mCustomViewCallback.onCustomViewHidden();
                mWebview.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views were built with the Activity of this view; the next onCreateView builds
        // them again with the new one.
        flContainer = null;
    }

    @Override
    public void onResume() {
        // The whole page is rebuilt from html and the current design on every resume, not only on
        // the first one.
        mWebview.onResume();

        loadWebview();
        super.onResume();


    }

    private void loadWebview() {

        String css;
        if (designHelper.getCss() != null) {
            css = getFontFace() + designHelper.getCss();
        } else {
            css = getCSS(designHelper.getContent().getColors(), designHelper.getContent().getFonts());
        }
        String htmlfull = getfullHTML(css, html);
        mWebview.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getBackground()));
        mWebview.loadDataWithBaseURL("file:///android_asset/",
                htmlfull, "text/html", "UTF-8", "");
    }

    private String getFontFace() {
        return getString(R.string.font_css);
    }

    private String getCSS(JsonHelper.Colors contentDesign, JsonHelper.Fonts contentFonts) {

        String fontFace = getString(R.string.font_css);
        // "%%" produces a literal percent sign, and the default locale decides how the %d sizes
        // are written.
        String body = String.format(Locale.getDefault(), "#content-wrapper {display:-webkit-box; display: inline-block; -webkit-box-orient:vertical; flex-direction:column; -webkit-box-sizing:border-box; box-sizing:border-box; max-width:100%%; padding:4%%;} body { width:100%%; margin:0; background:%s; color:%s; font-size:%dpx; font-family:%s; } ul { padding-left:20px; }",
                contentDesign.getForeground(),
                contentDesign.getText(),
                contentFonts.getText().getSize(),
                contentFonts.getText().getName());

        String header = String.format(Locale.getDefault(), "h1, h2, h3 { font-family:%s; font-size:%dpx; font-weight:normal; color:%s; margin-top:10px; margin-bottom:0; }",
                contentFonts.getTitle().getName(),
                contentFonts.getTitle().getSize(),
                contentDesign.getTitle());
        String subheader = String.format(Locale.getDefault(), "h4 { font-family:%s; font-size:%dpx; font-weight:normal; color:%s; margin-top:10px; margin-bottom:0; }",
                contentFonts.getSubtitle().getName(),
                contentFonts.getSubtitle().getSize(),
                contentDesign.getSubtitle());
        String text = String.format(Locale.getDefault(), "p { font-family:%s; font-size:%dpx; color:%s; margin-top:10px; margin-bottom:0; word-wrap:break-word;}",
                contentFonts.getText().getName(),
                contentFonts.getText().getSize(),
                contentDesign.getText());
        String link = String.format("a { color:%s; }", contentDesign.getText());
        String button = String.format(Locale.getDefault(), "button { font-family:%s; font-size:%dpx; line-height:%dpx; color:%s; background:%s; width:100%%; padding:20px; }",
                contentFonts.getButton().getName(),
                contentFonts.getButton().getSize(),
                contentFonts.getButton().getSize(),
                contentDesign.getButton_text(),
                contentDesign.getButton_background());
        String img = "img { width:100%; margin-top:10px; margin-bottom:10px; }";
        String map = "img.map { width:100%; }";
        String video;

        // Uses the screen width converted by Units.pxToDp. If that width is 360 on a phone, 360 ×
        // 0.92 = 331.2 becomes 331, and 331 / 1.618 ≈ 204.6 rounds to 205. On a tablet, 800 gives
        // 552 and then 341.
        int videoWidth = Units.pxToDp(getActivity(),Units.getScreenSize(getActivity()).getX());
        if (getResources().getBoolean(R.bool.is_tablet)) {
            videoWidth = (int) (videoWidth * 0.69);
        } else {
            videoWidth = (int) (videoWidth * 0.92);
        }

        int videoHeight = (int) Math.round(videoWidth / 1.618);
        video = String.format(Locale.getDefault(), " .edt-video-item iframe { width:%dpx; height:%dpx}", videoWidth, videoHeight);
        // The font face comes first, and the map rule comes after the general img rule so that it
        // overrides it.
        return fontFace + body + header + subheader + text + link + button + img + video + map;


    }

    /**
     * The CSS and content are passed as format arguments, so any '%' inside them is not
     * interpreted. The wrapper div gets the #content-wrapper styling from getCSS.
     */
    private String getfullHTML(String css, String content) {

        return String.format("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\"><meta name=\"mobile-web-app-capable\" content=\"yes\" /><style>%s</style></head><body><div id=\"content-wrapper\">%s</div></body></html>", css, content);
    }

}
