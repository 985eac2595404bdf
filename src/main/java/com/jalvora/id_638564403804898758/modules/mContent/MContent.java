/*
 * Shows one module's HTML content in a WebView and handles what the page does when tapped.
 * onCreateView builds a container holding the WebView and a progress wheel. onRedrawView takes the
 * first "content" entry, wraps its html in a generated page with either custom CSS or CSS built
 * from the design colors and fonts, and loads it. It then maps linked module ids to their types
 * and starts downloading those modules. webViewClient sorts every tapped URL by prefix: it opens
 * another module, a browser, a mail chooser or the dialer. MyChromeClient swaps the WebView for a
 * full-screen video view, which onBackPressed or onHideCustomView puts back.
 */
package com.jalvora.id_638564403804898758.modules.mContent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainActivityApplication;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.SlidingPaneFragment;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.graphics.LoadingView;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.ModulesList;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MContent extends MainFragment {
    /**
     * Shared by every instance; getModuleForKey maps a mod_type key to a module entry, both for
     * download class names and to check that a tapped link's type is known.
     */
    private static final ModulesList modulesList = new ModulesList();

    /**
     * Shown from onCreateView until onRedrawView hides it, on success and on a JSON failure alike.
     */
    ProgressWheel progressBarLoading;
    private WebView mWebview;
    private FrameLayout flContainer;
    private Context context;
    JsonHelper.DesignHelper designHelper;
    private MyChromeClient mChromeClient;
    /**
     * Holds the full-screen custom view; it is added to flContainer only while that view is
     * showing.
     */
    FrameLayout frameLayoutVideoTarget;
    /**
     * Non-null exactly while a custom view is shown; onBackPressed and onHideCustomView test it.
     */
    private View mCustomView;
    /**
     * Given by onShowCustomView and called when the view is hidden, so the WebView learns the
     * full-screen view is gone.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;


    /**
     * Module id to mod_type, filled by getAdditionalData and read when an sptevent link is tapped;
     * entries build up across redraws, and a repeated id keeps its latest type.
     */
    private HashMap<String, String> idContentHM = new HashMap<>();

    /**
     * Lets onPageFinished run its KitKat step once per redraw or resume; onRedrawView and onResume
     * set it back to false.
     */
    private boolean didAnim = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First Activity seen; onAttachToContext replaces it on each attach.
        context = getActivity();
    }

    /**
     * The fragment is retained, so the Activity kept from onCreate is replaced by each new one it
     * is attached to.
     */
    @Override
    protected void onAttachToContext(Context context) {
        super.onAttachToContext(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every view creation because the colors below come from it.
        this.designHelper = super.getLayoutHelper();

		// onDestroyView lets go of the container, so the whole view tree and WebView are built
		// with the current Activity each time the view is created. A container that is still
		// kept is only detached from its old parent on API 21 and later, because a view can have
		// only one parent.
		if (flContainer != null && Build.VERSION.SDK_INT >= 21) {
            ViewGroup parent = (ViewGroup) flContainer.getParent();
			if (parent != null)
				parent.removeView(flContainer);
		} else {
            // The instance is kept across configuration changes unless isSwipeTabs() reports true.
            if (!isSwipeTabs())
                setRetainInstance(true);

			flContainer = new FrameLayout(getActivity());
			// Color.parseColor throws IllegalArgumentException on a color string it cannot read,
			// so the design colors must be valid color strings.
			flContainer.setBackgroundColor(Color.parseColor(this.designHelper.getContent().getColors().getForeground()));
			LayoutParams layoutParamsContainer = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			flContainer.setLayoutParams(layoutParamsContainer);
			flContainer.setForegroundGravity(Gravity.CENTER);

            mWebview = new WebView(getActivity());
            mWebview.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            flContainer.addView(mWebview);

            frameLayoutVideoTarget = new FrameLayout(getActivity());
            frameLayoutVideoTarget.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


            // Android 4.4 tablets draw the WebView in software; every other device uses a hardware
            // layer.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && getResources().getBoolean(R.bool.is_tablet)) {
                mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else {
                mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

		    mWebview.setBackgroundColor(Color.parseColor(this.designHelper.getContent().getColors().getForeground()));

            WebSettings webSettings = mWebview.getSettings();
			// Kept invisible until onRedrawView loads content, so only the progress wheel, colored
			// with the top bar background, shows at first.
			mWebview.setVisibility(View.INVISIBLE);
			webSettings.setJavaScriptEnabled(true); //enables usage of javascript elements on web view
            webSettings.setDatabaseEnabled(true); // enables usage of databases
			webSettings.setDomStorageEnabled(true);

            mChromeClient = new MyChromeClient();
			mWebview.setWebChromeClient(mChromeClient);

			progressBarLoading = LoadingView.getLoadingView(getActivity(), Color.parseColor(this.designHelper.getContent().getColors().getTopbar_background()));

			flContainer.addView(progressBarLoading);
        }
        // Called for its side effects only; its result is dropped and flContainer is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return flContainer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views were built with the Activity of this view; the next onCreateView builds
        // them again with the new one.
        flContainer = null;
    }

    /**
     * Same font_css string that opens getCSS; prepended to custom CSS so the font families are
     * still declared.
     */
    private String getFontFace() {
        return this.getString(R.string.font_css);

    }

    /**
     * Builds the stylesheet from design colors and integer font sizes. In these format strings
     * "%%" gives one "%", so "max-width:100%%" becomes "100%"; the img and map rules are not
     * formatted and use a single "%".
     */
    private String getCSS(JsonHelper.Colors contentDesign, JsonHelper.Fonts contentFonts) {
        String fontFaceCSS = this.getString(R.string.font_css);
        // body
        String body = String.format(Locale.getDefault(), "#content-wrapper {display:-webkit-box; display: inline-block; -webkit-box-orient:vertical; flex-direction:column; -webkit-box-sizing:border-box; box-sizing:border-box; max-width:100%%; padding:4%%;} body { width:100%%; margin:0; background-color:%s; color:%s; " +
                        "font-size:%dpx; font-family:%s; } " +
                        "ul { padding-left:20px; }",
                contentDesign.getForeground(), contentDesign.getText(), contentFonts.getText().getSize(), contentFonts.getText().getName());
        // headers
        String header = String.format(Locale.getDefault(), "h1, h2, h3 { font-family:%s; font-size:%dpx; font-weight:normal; color:%s; margin-top:10px; margin-bottom:0; }",
                contentFonts.getTitle().getName(), contentFonts.getTitle().getSize(), contentDesign.getTitle());
        // subheader
        String subheader = String.format(Locale.getDefault(), "h4 { font-family:%s; font-size:%dpx; font-weight:normal; color:%s; margin-top:10px; margin-bottom:0; }",
                contentFonts.getSubtitle().getName(), contentFonts.getSubtitle().getSize(), contentDesign.getSubtitle());
        // text
        String text = String.format(Locale.getDefault(), "p { font-family:%s; font-size:%dpx; color:%s; margin-top:10px; margin-bottom:0; word-wrap:break-word;}",
                contentFonts.getText().getName(), contentFonts.getText().getSize(), contentDesign.getText());
        // links use the text color
        String link = String.format("a { color:%s; }", contentDesign.getText());

        // Line height equals the button font size, so size 16 gives "font-size:16px;
        // line-height:16px".
        String button = String.format(Locale.getDefault(), "button { font-family:%s; font-size:%dpx; line-height:%dpx; color:%s; background:%s; width:100%%; padding:20px; }",
                contentFonts.getButton().getName(), contentFonts.getButton().getSize(), contentFonts.getButton().getSize(),
                contentDesign.getButton_text(), contentDesign.getButton_background());
        // img
        String img = "img { width:100%; margin-top:10px; margin-bottom:10px; }";
        // map
        String map = "img.map { width:100%; }";

        // video - iframe needs width - height (no responsive)
        int videoWidth = Units.pxToDp(getActivity(), Units.getScreenSize(getActivity()).getX());
        // Tablets use 69% of the screen width after pxToDp, phones 92%. A 360-wide phone gives
        // (int) 331.2 = 331 wide and round(331 / 1.618) = round(204.57) = 205 high.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            videoWidth = (int) (videoWidth * 0.69);
        } else {
            videoWidth = (int) (videoWidth * 0.92);
        }
        // iframe height from width by the golden ratio (phi -> 1.618)
        int videoHeight = (int) Math.round(videoWidth / 1.618);
        String video = String.format(Locale.getDefault(), " .edt-video-item iframe { width:%dpx; height:%dpx}", videoWidth, videoHeight);
        // The font-face CSS has to come first so the later rules can refer to its font families by
        // name.
        return fontFaceCSS + body + header + subheader + text + link + button + img + video + map;

    }

    /**
     * Wraps content in the #content-wrapper div that the CSS styles; the viewport meta fixes scale
     * at 1. A "%" inside content or css is safe, since arguments are not read as format codes.
     */
    private String getfullHTML(String css, String content) {
        return String.format("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">" +
                        "<meta name=\"mobile-web-app-capable\" content=\"yes\" /><style>%s</style></head>" +
                        "<body><div id=\"content-wrapper\">%s</div></body></html>",
                css, content);
    }

    @Override
    public void onRedrawView(APSModuleClasses classes) {
        // Lets onPageFinished of the new page run its one-time step.
        didAnim = false;
        if (classes != null) {
            JSONObject moduleClasses = classes.getModuleClasses();

            designHelper = getLayoutHelper();

            mWebview.loadUrl(null);

            JSONObject content;
            String rawHTML;
            try {
                // Only the first element of "content" is used. A missing array, element or "html"
                // string throws JSONException, and then only the wheel is hidden and nothing is
                // loaded.
                content = moduleClasses.getJSONArray("content").getJSONObject(0);
                rawHTML = content.getString("html");
            } catch (JSONException e) {
                e.printStackTrace();
                progressBarLoading.setVisibility(View.GONE);
                return;
            }

            String css;
            // Custom CSS replaces the generated stylesheet entirely; only the font-face block is
            // put before it.
            if (designHelper.getCss() != null) {
                css = getFontFace() + designHelper.getCss();
            } else {
                css = getCSS(designHelper.getContent().getColors(), designHelper.getContent().getFonts());
            }
            String html = getfullHTML(css, rawHTML);

            mWebview.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
            mWebview.setBackgroundResource(0);
            // Set here, so link handling starts with the first content load.
            mWebview.setWebViewClient(webViewClient);

            progressBarLoading.setVisibility(View.GONE);

            flContainer.setBackgroundColor(Color.TRANSPARENT);
            mWebview.setVisibility(View.VISIBLE);
            // Relative resources resolve against the app assets. The same base URL makes
            // interceptEvent return -1, so a tap on it is consumed and does nothing.
            mWebview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
            // JSON
            try {
                /**
                 * Mapping Name (Content) with Id (parse through json)
                 */
                getAdditionalData(content);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills idContentHM with module id to mod_type pairs for every module target, from plain items
     * and from slide_gallery images. The sptevent links resolve through that map later. The linked
     * modules other than this fragment's own tag (modIds, with their data keys in contentList) are
     * downloaded, so a tap opens them with their content.
     */
    private void getAdditionalData(JSONObject contentData) throws JSONException {
        if (contentData != null) {
            ArrayList<String> modIds = null;
            ArrayList<String> contentList = null;
            //parse though json to get content type
            JSONArray arrJson = contentData.getJSONArray("json");

            if (arrJson != null) {
                modIds = new ArrayList<String>();
                contentList = new ArrayList<String>();

                for (int i = 0; i < arrJson.length(); i++) {
                    // Each item needs "type" and "value"; if either is missing, the JSONException
                    // ends the loop, ids already mapped stay in idContentHM and no download
                    // starts.
                    JSONObject data = arrJson.getJSONObject(i);

                    String type = data.getString("type");
                    JSONObject value = data.getJSONObject("value");


                    // Any item with a target is handled this way whatever its type; only items
                    // without one are checked for slide_gallery.
                    if (value.has("target")) {

                        JSONObject target = value.getJSONObject("target");
                        String targetType = target.getString("type");

                        // Only module targets are recorded; other target types are ignored.
                        if (targetType != null && targetType.equalsIgnoreCase("module")) {
                            JSONObject targetValue = target.getJSONObject("value");

                            String modId = targetValue.getString("id");
                            String modType = targetValue.getString("mod_type");

                            idContentHM.put(modId, modType);

                            // The fragment's own tag, compared without case, is still mapped so a
                            // link back to it resolves, but it is not downloaded.
                            if (!modId.equalsIgnoreCase(getTag())) {
                                modIds.add(modId);
                                contentList.add(modulesList.getModuleForKey(modType).getClassName());
                            }
                        }

                    } else if (type.equals("slide_gallery")) {
                        JSONArray images = value.getJSONArray("images");
                        JSONObject image;

                        for (int y = 0; y < images.length(); y++) {

                            image = images.getJSONObject(y);

                            JSONObject imageTarget = image.getJSONObject("target");


                            // Each image must have a "target" object; one whose type is JSON null
                            // is skipped.
                            if (!imageTarget.isNull("type")) {

                                String targetType = imageTarget.getString("type");

                                if (targetType.equalsIgnoreCase("module")) {

                                    JSONObject imageTargetValue = imageTarget.getJSONObject("value");
                                    // Read with get and a cast, unlike getString above, so these
                                    // values must be JSON strings.
                                    String modId = (String) imageTargetValue.get("id");
                                    String modType = (String) imageTargetValue.get("mod_type");

                                    idContentHM.put(modId, modType);

                                    if (!modId.equalsIgnoreCase(getTag())) {
                                        modIds.add(modId);
                                        contentList.add(modulesList.getModuleForKey(modType).getClassName());
                                    }
                                }
                            }
                        }
                    }
                }
                // Both lists are added to together, so modIds[i] pairs with contentList[i] in the
                // arrays passed on.
                if (!modIds.isEmpty()) {
                    startModuleDownload(modIds.toArray(new String[modIds.size()]), contentList.toArray(new String[contentList.size()]));
                }
            }
        }
    }

    private void intentMail(MailTo mailTo) {

        // Sends with the message/rfc822 type through a chooser; the single recipient goes in a
        // one-element array, as EXTRA_EMAIL expects.
        final Intent email = new Intent(Intent.ACTION_SEND);

        email.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
        email.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        email.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        email.setType("message/rfc822");

        startActivity(Intent.createChooser(email, "Choose an Email client:"));
    }

    private int interceptEvent(String url) {
        if (url.isEmpty() || url.equals("file:///android_asset/")) {
            return -1;
        } else if (url.startsWith("sptevent://")) {
            return 454545;
        } else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("external://")) {
            return 565656;
        } else if (url.startsWith("mailto:")) {
            return 676767;
        } else if (url.startsWith("tel:")) {
            return 787878;
        } else {
            return 898989;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes a full-screen video; only when none is shown does the base class
        // handle it.
        if (mCustomView != null) {
            mChromeClient.onHideCustomView();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
		if (mWebview != null) {
			// Pauses the WebView's processing while the fragment is paused.
			mWebview.onPause();
		}
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        didAnim = false;
        mWebview.onResume();
    }

    @Override
    public void onDestroy() {
		if (mWebview != null) {
			// The WebView is released when the fragment itself is destroyed.
			mWebview.destroy();
		}
        super.onDestroy();
    }

    /**
     * Turns WebView full-screen requests into a view laid over the page, and reverses every step
     * when it ends.
     */
    private class MyChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // Hides the action bar and, on tablets, the navigation pane, then shows the video
            // frame over the hidden WebView and hides the system bars.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            SlidingPaneFragment mSlidingMenu = (SlidingPaneFragment) MContent.this.getActivity().getFragmentManager()
                    .findFragmentById(R.id.navigation_pane);

	        if (mSlidingMenu != null) {
                // TODO - this is very invasive, occurrence only in tablet mode
		        if (getResources().getBoolean(R.bool.is_tablet) && mSlidingMenu.getView() != null) {
					mSlidingMenu.getView().setVisibility(View.GONE);
		        }
	        }

            mCustomViewCallback = callback;

            frameLayoutVideoTarget.addView(view);
            // frameLayoutVideoTarget goes into the container only here and leaves it in
            // onHideCustomView.
            flContainer.addView(frameLayoutVideoTarget);

            mCustomView = view;
            mWebview.setVisibility(View.GONE);
            frameLayoutVideoTarget.setVisibility(View.VISIBLE);
            frameLayoutVideoTarget.bringToFront();

            hideSystemUI();
        }

        private void hideSystemUI() {
            WindowManager.LayoutParams attrs = getActivity().getWindow()
                    .getAttributes();
            // Window flags make the window full screen and keep the screen on while the video
            // plays.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attrs);
            // From API 16 the navigation and status bars are also hidden through system UI flags.
            if (Build.VERSION.SDK_INT >= 16) {
                int mUIFlag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;

                getActivity().getWindow().getDecorView()
                        .setSystemUiVisibility(mUIFlag);
            }
        }

        private void showSystemUI() {
            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            // Clears the same two flags that hideSystemUI set, leaving any other flags as they
            // were.
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attrs);
            SlidingPaneFragment mSlidingMenu = (SlidingPaneFragment) MContent.this.getActivity().getFragmentManager()
                    .findFragmentById(R.id.navigation_pane);
	        if (mSlidingMenu != null) {
                // TODO - this is very invasive, occurrence only in tablet mode
				if (getResources().getBoolean(R.bool.is_tablet)	&& mSlidingMenu.getView() != null) {
					mSlidingMenu.getView().setVisibility(View.VISIBLE);
				}
	        }

            // From API 14 the system bars are made visible again.
            if (Build.VERSION.SDK_INT >= 14) {
                getActivity().getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no custom view is shown or the fragment has no Activity.
            if (mCustomView == null || getActivity() == null)
                return;

            // Hide the custom view.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.show();

            showSystemUI();

            mCustomView.setVisibility(View.GONE);

            frameLayoutVideoTarget.removeView(mCustomView);
            // Cleared before the callback, so a back press that arrives during it is passed to the
            // base class.
            mCustomView = null;
            frameLayoutVideoTarget.setVisibility(View.GONE);

            flContainer.removeView(frameLayoutVideoTarget);

            // Tells the WebView the full-screen view has closed.
            mCustomViewCallback.onCustomViewHidden();

            mWebview.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Attached in onRedrawView; it decides what every tapped link does.
     */
    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every path returns true, so the WebView never navigates on its own; a code with no
            // case, such as -1, just consumes the tap.
            switch (interceptEvent(url)) {
                case 454545:
                    // The module id is everything after the last "=". A URL with no "=" yields the
                    // whole URL. An id missing from idContentHM gives a null type, and the tap is
                    // ignored.
                    String modId = url.substring((url.lastIndexOf("=") + 1), url.length());
                    String type = idContentHM.get(modId);
                    // Switches only when the id maps to a known module type.
                    if (modulesList.getModuleForKey(type) != null) {
                        switchFragmentInContainer(modId, type);
                    }
                    break;
                case 565656:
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
                case 676767:
                    // MailTo.parse reads the recipient, subject and body from the mailto URL.
                    MailTo mailTo = MailTo.parse(url);
                    intentMail(mailTo);
                    break;
                case 787878:
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call; with no dialer, a toast shows intent_fail formatted with the URL.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 898989:
                    if (url.startsWith("intent://")) {
                        url = url.replace("intent://", "http://");
                    }
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intentOther = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intentOther);
                    } catch (ActivityNotFoundException e) {
                        Log.e("viewer.MContent", "Activity Not Found");
                        e.printStackTrace();
                        Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
                    } catch (NullPointerException npEx) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
                        npEx.printStackTrace();
                    }
                    break;
            }
            return true;
        }

        // Only calls the base class.
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // A page can finish after the fragment is detached, when getResources would throw.
            if (!isAdded()) {
                return;
            }

            if (!didAnim) {

				// On KitKat only, the tablet navigation pane is redrawn once per load.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
					SlidingPaneFragment mSlidingMenu = null;
					if (context != null && context instanceof MainActivityApplication) {
						mSlidingMenu = (SlidingPaneFragment) ((MainActivityApplication) context).getFragmentManager().findFragmentById(R.id.navigation_pane);
					}
					if (mSlidingMenu != null) {
						// TODO - this is very invasive, occurrence only in tablet mode
						if (getResources().getBoolean(R.bool.is_tablet) && mSlidingMenu.getView() != null) {
							mSlidingMenu.getView().invalidate();
						}
					}
				}
                didAnim = true;

            }
            // Called for every finished page while attached, whether or not the KitKat step ran.
            setScreenShotReady();
        }
    };
}
