/*
 * Shows a list of messages for the push channels the user subscribes to, and lets the user pick
 * those channels in a popup. Module data reaches onRedrawView, and initializeTopics turns its
 * "topics" array into popup entries, then calls queryTopicContentNew. That method downloads
 * messages for the current channel list, and the result returns through onSimpleDownloadCallBack
 * to readMessages. readMessages builds MTopicContent items, and updateListView shows them through
 * a new adapter. A subscription change repeats the query. The root container and the saved scroll
 * position (index, topPos) live in fields, so a recreated view reuses them.
 */
package com.jalvora.id_638564403804898758.modules.mTopics;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.GenericAdapterCallBack;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.PushChannelHelper;
import com.jalvora.id_638564403804898758.application.util.QuerySubclasses;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.Util;
import com.jalvora.id_638564403804898758.application.util.ViewId;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.graphics.LoadingView;
import com.jalvora.id_638564403804898758.modules.GenericContentFragment;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.melnykov.fab.FloatingActionButton;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTopics extends MainFragment implements GenericAdapterCallBack {

    /**
     * The root view is built once; on later onCreateView calls a non-null value means the existing
     * views are reused instead of rebuilt.
     */
    FrameLayout flContainer;
    /**
     * Stays null until initializeTopics runs; until then showPopUp builds the topic list without
     * an adapter.
     */
    ArrayList<MTopicItems> arrayListTopicItems;
    JsonHelper.DesignHelper designHelper;
    ProgressWheel progressBarLoading;
    MTopicsListAdapter adapter;
    PopupWindow popupWindowTopics;
    PushChannelHelper pushChannelHelper;
    FloatingActionButton floatingActionButton;
    Context context;
    ListView mListView;
    ArrayList<MTopicContent> mTopicContents;
    /**
     * An index of -1 means no scroll position is saved. onItemClick sets index to the first
     * visible row and topPos to that row's top offset in pixels.
     */
    int index = -1, topPos;
    View childView;

    /**
     * The stored context is used for every view created here, so it must be set before
     * onCreateView runs.
     */
    @Override
    protected void onAttachToContext(Context context) {
        super.onAttachToContext(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        designHelper = getLayoutHelper();

        // A null container means first creation, so the whole view tree is built. Otherwise the
        // retained container is detached from its old parent, because a view can have only one
        // parent and returning it while it is still attached would throw.
        if (flContainer == null) {
            // The instance is kept across configuration changes only when the fragment is not
            // hosted in swipe tabs.
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            pushChannelHelper = new PushChannelHelper(getActivity(), getAppId());


            flContainer = new FrameLayout(getActivity());
            flContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            mListView = new ListView(context);

            // Prepends alpha 0x99 to the title color, so "#336699" becomes "#99336699", a partly
            // transparent divider.
            mListView.setDivider(new ColorDrawable(Color.parseColor("#99" + designHelper.getContent().getColors().getTitle().replace("#", ""))));
            mListView.setDividerHeight(Units.dpToPx(context, 2));
            mListView.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getBackground()));

            int listWidth;

            // Caps the list at 700dp and centers it. On a 360dp phone it fills the screen width in
            // pixels; on an 800dp tablet it is 700dp wide.
            if (Units.pxToDp(context, Units.getScreenSize(context).getX()) < 700) {
                listWidth = Units.getScreenSize(context).getX();

            } else {
                listWidth = Units.dpToPx(context, 700);
            }
            FrameLayout.LayoutParams layoutParamsList = new FrameLayout.LayoutParams(listWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParamsList.gravity = Gravity.CENTER;
            mListView.setLayoutParams(layoutParamsList);
            flContainer.addView(mListView);

            mListView.setOnItemClickListener(onClickList);

            int color = Color.parseColor(designHelper.getContent().getColors().getTopbar_background());
            progressBarLoading = LoadingView.getLoadingView(context, color);
            flContainer.addView(progressBarLoading);
            // The spinner stays hidden until queryTopicContentNew starts a load.
            progressBarLoading.setVisibility(View.GONE);

            floatingActionButton = new FloatingActionButton(context);
            // The button stays invisible until initializeTopics styles it and fades it in.
            floatingActionButton.setVisibility(View.INVISIBLE);
            flContainer.addView(floatingActionButton);


        } else {
            ViewGroup parent = (ViewGroup) flContainer.getParent();
            if (parent != null) {
                parent.removeView(flContainer);
            }

        }
        // Restores the scroll position saved before a message was opened.
        if (index != -1) {
            mListView.setSelectionFromTop(index, topPos);
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return flContainer;
    }

    AdapterView.OnItemClickListener onClickList = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // The tapped row's item is taken from whatever adapter the list currently holds.
            MTopicContent item = (MTopicContent) parent.getAdapter().getItem(position);

            GenericContentFragment f = new GenericContentFragment();

            String html = item.getHtml();
            // Builds the detail page by placing a title heading and the image ahead of the body.
            // For title "News" and image "a.png" it gives <h1>News</h1><img src="a.png"/> followed
            // by the message HTML.
            html = "<h1>" + item.getTitle() + "</h1>" + "<img src=\"" + item.getImage() + "\"/>" + html;

            Bundle args = new Bundle();
            args.putString("html", html);
            args.putString("title", item.getTitle());
            f.setArguments(args);

            // Saves the scroll state before switching fragments so onCreateView can restore it on
            // return. A missing first child gives an offset of 0.
            index = mListView.getFirstVisiblePosition();
            childView = mListView.getChildAt(0);
            topPos = (childView == null) ? 0 : childView.getTop();
            switchFragmentInContainer(f, "serviceStuff", true);
        }
    };

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        // JSON errors are only printed, which leaves the list unfilled and the add button hidden.
        try {

            initializeTopics(moduleData.getModuleClasses());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner, then either downloads messages for all subscribed channels or, with no
     * subscriptions, clears the list at once without a network call. The cast expects
     * getChannelList to return an ArrayList.
     */
    private void queryTopicContentNew() {
        progressBarLoading.setVisibility(View.VISIBLE);
        ArrayList<String> subs = (ArrayList<String>) pushChannelHelper.getChannelList();

        if (!subs.isEmpty()) {
            // Passes the collection name, fragment tag, the field "topic_id" and every subscribed
            // channel id to build the query. The download result arrives in
            // onSimpleDownloadCallBack.
            String topicQuery = QuerySubclasses.formatQuery(getActivity(), "messages", getTag(), "topic_id", subs.toArray(new String[subs.size()]));
            startSimpleDownload(topicQuery, getTag());
        } else {
            try {
                // A null string tells readMessages there is nothing to show.
                readMessages(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSimpleDownloadCallBack(String[] content) {
        // A null response is ignored, which leaves the loading spinner visible. Only the first
        // downloaded document is read; one that does not parse hides the spinner and says so.
        if (content != null) {
            try {
                readMessages(content[0]);
            } catch (JSONException e) {
                e.printStackTrace();
                progressBarLoading.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.alert_unknown_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A null string clears any adapter and hides the spinner. Otherwise each message must have
     * content.html, title, image, author and push. One missing field throws JSONException and
     * drops the whole batch, keeping the previous list on screen.
     */
    private void readMessages(String jsonString) throws JSONException {
        if (jsonString == null) {
            if (adapter != null) {
                adapter.clear();
            }
            progressBarLoading.setVisibility(View.GONE);
        } else {

            JSONObject json = new JSONObject(jsonString);
            JSONArray messages = json.getJSONArray("messages");
            // A fresh list is built on every load, so the new adapter never shares the list held
            // by the old one.
            mTopicContents = null;
            mTopicContents = new ArrayList<MTopicContent>();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                JSONObject content = message.getJSONObject("content");
                String html = content.getString("html");
                Date createdAt = null;
                Date updatedAt = null;
                // Dates are optional: a missing or empty field leaves the value null, which
                // compareTo sorts last.
                if (message.has("created_at") && !message.getString("created_at").isEmpty()) {
                    String tmpDate = message.getString("created_at");
                    createdAt = Util.isoStringToDateInstance(tmpDate);
                }

                if (message.has("updated_at") && !message.getString("updated_at").isEmpty()) {
                    String tmpDate = message.getString("updated_at");
                    updatedAt = Util.isoStringToDateInstance(tmpDate);
                }
                MTopicContent mTopicContent = new MTopicContent(message.getString("title"), message.getString("image"), message.getString("author"), message.getBoolean("push"), html, createdAt, updatedAt);
                mTopicContents.add(mTopicContent);
            }
            // An empty result clears the current adapter instead of installing an empty one; with
            // no adapter yet, nothing is shown.
            if (!mTopicContents.isEmpty()) {
                updateListView();
            } else if (adapter != null) {
                adapter.clear();
            }

            progressBarLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the popup entries on every redraw, then loads messages before registering the
     * subscription listener, so the first load does not wait for a change.
     */
    private void initializeTopics(JSONObject jsonObject) throws JSONException {
        arrayListTopicItems = new ArrayList<MTopicItems>();
        designHelper = super.getLayoutHelper();
        JSONArray topics = jsonObject.getJSONArray("topics");
        for (int i = 0; i < topics.length(); i++) {

            JSONObject topic = topics.getJSONObject(i);
            arrayListTopicItems.add(new MTopicItems(topic.getString("title"), topic.getString("description"), topic.getString("id")));
        }
        queryTopicContentNew();

        // An empty subscription list opens the popup right away so the user can choose channels.
        ArrayList<String> subs = (ArrayList<String>) pushChannelHelper.getChannelList();
        //Set Subscription Listener
        pushChannelHelper.setSubscriptionChangedListener(new PushChannelHelper.OnSubscriptionChanged() {
            @Override
            public void OnChannelSubscriptionListener(ArrayList<String> array) {
                queryTopicContentNew();
            }
        });
        if (subs.isEmpty()) {
            showPopUp();
        }

        setScreenShotReady();
        // The pressed and ripple colors are the button background with its HSV value scaled by
        // 0.8. For example, #FF0000 (value 1.0) becomes #CC0000 (value 0.8).
        int color = Color.parseColor(designHelper.getContent().getColors().getButton_background());
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);

        floatingActionButton.setColorNormal(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
        floatingActionButton.setColorPressed(color);
        floatingActionButton.setColorRipple(color);
        // LayoutParams for floating button

        FrameLayout.LayoutParams fABButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Ties the button to the message list's scrolling.
        floatingActionButton.attachToListView(mListView);

        // Places the button in the bottom-end corner, 25dp from the end and bottom edges.
        fABButtonParams.gravity = Gravity.END | Gravity.BOTTOM;
        int margin = Units.dpToPx(context, 25);
        fABButtonParams.setMargins(margin, 0, margin, margin);
        floatingActionButton.setLayoutParams(fABButtonParams);

        floatingActionButton.setImageDrawable(getAddButtonDrawable());

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp();
            }
        });

        // Alpha is set to 0 before the view becomes visible, so the 200 ms fade starts from
        // transparent.
        floatingActionButton.setAlpha(0f);
        floatingActionButton.setVisibility(View.VISIBLE);
        floatingActionButton.animate().alpha(1f).setDuration(200).start();


    }

    /**
     * Expects the add_button resource to be a LayerDrawable whose first two layers are
     * RotateDrawables wrapping GradientDrawables; any other structure throws ClassCastException.
     * Both bars get a 2dp stroke in the button text color.
     */
    private Drawable getAddButtonDrawable() {
        int strokeWidth = Units.dpToPx(context, 2);
        final LayerDrawable layerDrawable;
        // The overload that takes a theme exists from API 21; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= 21) {
            layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.add_button, null);
        } else {
            layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.add_button);
        }
        RotateDrawable rotateDrawableTop = (RotateDrawable) layerDrawable.getDrawable(0);
        RotateDrawable rotateDrawableBottom = (RotateDrawable) layerDrawable.getDrawable(1);
        GradientDrawable top = (GradientDrawable) rotateDrawableTop.getDrawable();
        GradientDrawable bottom = (GradientDrawable) rotateDrawableBottom.getDrawable();
        top.setStroke(strokeWidth, Color.parseColor(designHelper.getContent().getColors().getButton_text()));
        bottom.setStroke(strokeWidth, Color.parseColor(designHelper.getContent().getColors().getButton_text()));

        return layerDrawable;
    }

    /**
     * Any current adapter is cleared, invalidated and dropped, then a new adapter wraps the latest
     * mTopicContents.
     */
    private void updateListView() {
        if (mListView.getAdapter() != null) {
            adapter = (MTopicsListAdapter) mListView.getAdapter();
            adapter.clear();
            adapter.notifyDataSetInvalidated();
            adapter = null;
        }
        adapter = new MTopicsListAdapter(context, mTopicContents, getAppId(), designHelper.getContent());
        mListView.setAdapter(adapter);

    }

    /**
     * Dismisses a showing popup before pausing so it does not stay over the paused screen.
     */
    @Override
    public void onPause() {

        if (popupWindowTopics != null && popupWindowTopics.isShowing()) {
            popupWindowTopics.dismiss();
        }
        super.onPause();
    }

    /**
     * Builds a new full-screen PopupWindow on each call. It holds a dimmed backdrop and a centered
     * 250dp topic list with a Close footer. A popup that is already showing makes the call do
     * nothing.
     */
    private void showPopUp() {

        // Goes ahead when no popup has been made yet or the last one is no longer showing.
        if (popupWindowTopics == null || popupWindowTopics != null && !popupWindowTopics.isShowing()) {

            final RelativeLayout relativeLayoutPopUp = new RelativeLayout(context);
            // A translucent black scrim covers the screen behind the list.
            relativeLayoutPopUp.setBackgroundColor(Color.parseColor("#77000000"));

            ViewGroup.LayoutParams layoutParamsPopUpBase = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayoutPopUp.setLayoutParams(layoutParamsPopUpBase);

            final ListView listViewTopics = new ListView(context);
            int generateViewId = ViewId.generateViewId();
            listViewTopics.setId(generateViewId);
            listViewTopics.setDivider(new ColorDrawable(Color.parseColor("#55696969")));
            listViewTopics.setDividerHeight(Units.dpToPx(context, 1));
            int popupWidth = Units.dpToPx(context, 250);
            RelativeLayout.LayoutParams layoutParamsList = new RelativeLayout.LayoutParams(popupWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsList.addRule(RelativeLayout.CENTER_IN_PARENT);
            listViewTopics.setLayoutParams(layoutParamsList);


            GradientDrawable shapeTop = new GradientDrawable();
            // Eight values give x and y radii for the four corners, so each corner is rounded by
            // 12 pixels.
            shapeTop.setCornerRadii(new float[]{12, 12, 12, 12, 12, 12, 12, 12});
            shapeTop.setColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > 15) {
                listViewTopics.setBackground(shapeTop);
            } else {
                listViewTopics.setBackgroundDrawable(shapeTop);
            }

            if (arrayListTopicItems != null) {
                // The adapter gets the push helper and a key prefix of "topics_" plus the fragment
                // tag plus "_". This fragment receives its callbacks.
                MTopicsArrayAdapter topicsAdapter = new MTopicsArrayAdapter(context, arrayListTopicItems, pushChannelHelper, designHelper, String.format("topics_%s_", getTag()));
                topicsAdapter.setGenericAdapterCallBack(this);
                listViewTopics.setAdapter(topicsAdapter);
            }

            LinearLayout llFooterView = new LinearLayout(context);
            AbsListView.LayoutParams layoutParamsFooter = new AbsListView.LayoutParams(Units.dpToPx(context, 250), AbsListView.LayoutParams.WRAP_CONTENT);
            llFooterView.setLayoutParams(layoutParamsFooter);
            int padding = Units.dpToPx(context, 25);
            llFooterView.setPadding(padding, padding, padding, padding);

            CustomTextView customTextViewFooterClose = new CustomTextView(context);
            LinearLayout.LayoutParams customTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            customTextViewParams.gravity = Gravity.CENTER;
            customTextViewFooterClose.setGravity(Gravity.CENTER);
            customTextViewFooterClose.setLayoutParams(customTextViewParams);
            customTextViewFooterClose.setFontStyle(designHelper.getContent().getFonts().getText().getName());
            customTextViewFooterClose.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
            customTextViewFooterClose.setText(getString(R.string.close));
            customTextViewFooterClose.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getTitle().getSize());

            // Close shrinks the list back to its start offset while the scrim fades out. The popup
            // is dismissed only when the fade ends, so both animations finish on screen.
            llFooterView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startSlideDownAnimation(listViewTopics);


                    relativeLayoutPopUp.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            popupWindowTopics.dismiss();

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            });

            llFooterView.addView(customTextViewFooterClose);

            relativeLayoutPopUp.addView(listViewTopics);
            listViewTopics.addFooterView(llFooterView);


            // The popup fills the screen so its scrim covers the whole fragment.
            popupWindowTopics = new PopupWindow(relativeLayoutPopUp, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


            // The backdrop stays hidden until the posted code sets the start state of the
            // animation.
            relativeLayoutPopUp.setVisibility(View.GONE);


            // showAtLocation needs the container to be attached to a window. Posting to the
            // container's queue delays the call until after the current work finishes.
            flContainer.post(new Runnable() {
                @Override
                public void run() {

                    popupWindowTopics.showAtLocation(flContainer, Gravity.NO_GRAVITY, 0, 0);
                    relativeLayoutPopUp.setAlpha(0f);
                    relativeLayoutPopUp.setTranslationY(0);
                    relativeLayoutPopUp.setTranslationX(0);
                    relativeLayoutPopUp.setScaleX(1);
                    relativeLayoutPopUp.setScaleY(1);

                    // The list starts shrunk to zero and offset by half the screen minus 150
                    // pixels on each axis. On a 1080x1920 screen that is (390, 810), so the list
                    // grows from the lower right toward the center.
                    listViewTopics.setTranslationY(Units.getScreenSize(context).getY() / 2 - 150);
                    listViewTopics.setTranslationX(Units.getScreenSize(context).getX() / 2 - 150);


                    listViewTopics.setScaleX(0);
                    listViewTopics.setScaleY(0);
                    relativeLayoutPopUp.setVisibility(View.VISIBLE);
                    // The list slides and grows in only after the scrim has fully faded in.
                    relativeLayoutPopUp.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            startSlideUpAnimation(listViewTopics);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });


                }
            });


        }


    }

    /**
     * Returns the view to no offset and full scale. Clearing the listener stops an earlier one on
     * the same animator from firing again.
     */
    private void startSlideUpAnimation(View view) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        view.animate().translationY(0).translationX(0).scaleX(1).scaleY(1).setDuration(shortAnimTime).setListener(null);
    }

    /**
     * Mirrors the start offsets used in showPopUp so closing reverses the opening motion.
     */
    private void startSlideDownAnimation(View view) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        view.animate().translationY(Units.getScreenSize(context).getY() / 2 - 150).translationX(Units.getScreenSize(context).getX() / 2 - 150).scaleX(0).scaleY(0).setDuration(shortAnimTime).setListener(null);
    }


    /**
     * Back closes a showing popup at once, without the closing animation, and consumes the event.
     * Otherwise the parent handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (popupWindowTopics != null && popupWindowTopics.isShowing()) {
            popupWindowTopics.dismiss();
            return true;
        } else {
            return super.onBackPressed();
        }
    }
}
