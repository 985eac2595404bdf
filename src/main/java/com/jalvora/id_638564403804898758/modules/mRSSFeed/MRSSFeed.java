/*
 * Shows an RSS or Atom feed as a list. onRedrawView reads the feed URL, shows the loading wheel
 * and starts a download. onSimpleDownloadCallBack hides the wheel, parses the downloaded text with
 * readFeed and sets a new MTopicsListAdapter over the parsed items. readFeed fills two parallel
 * lists, items for the adapter and links for the click handler, so one row position indexes both.
 * Tapping a row with a non-empty link pushes a GenericWebFragment for that link in the same
 * container.
 */
package com.jalvora.id_638564403804898758.modules.mRSSFeed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.graphics.LoadingView;
import com.jalvora.id_638564403804898758.modules.GenericWebFragment;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.mTopics.MTopicContent;
import com.jalvora.id_638564403804898758.modules.mTopics.MTopicsListAdapter;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * RSS/Atom module: downloads the feed at classes.content[0].url and lists its items in feed order
 * as topic cards; a tap opens the item's link in a GenericWebFragment.
 */
public class MRSSFeed extends MainFragment {

    /**
     * Root view with the list and, added after it, the loading wheel. It is built once and reused
     * across onCreateView calls.
     */
    FrameLayout flContainer;
    ListView mListView;
    ProgressWheel progressBarLoading;
    JsonHelper.DesignHelper designHelper;
    /**
     * The link of each list row, by position.
     */
    ArrayList<String> links = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every call, while the views below are built only on the first.
        designHelper = getLayoutHelper();

        // On later calls the else branch reuses flContainer, together with the list and wheel
        // inside it.
        if (flContainer == null) {
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            flContainer = new FrameLayout(getActivity());
            flContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            mListView = new ListView(getActivity());
            // The divider is the title colour at reduced opacity, as in the topics list.
            mListView.setDivider(new ColorDrawable(Color.parseColor("#99" + designHelper.getContent().getColors().getTitle().replace("#", ""))));
            // Divider height of 2 dp, converted to pixels for this screen.
            mListView.setDividerHeight(Units.dpToPx(getActivity(), 2));
            mListView.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getBackground()));
            FrameLayout.LayoutParams layoutParamsList = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParamsList.gravity = Gravity.CENTER;
            mListView.setLayoutParams(layoutParamsList);
            mListView.setOnItemClickListener(onClickList);
            flContainer.addView(mListView);

            // The wheel takes the top bar background colour and starts hidden. onRedrawView shows
            // it and the download callback hides it.
            int color = Color.parseColor(designHelper.getContent().getColors().getTopbar_background());
            progressBarLoading = LoadingView.getLoadingView(getActivity(), color);
            progressBarLoading.setVisibility(View.GONE);
            flContainer.addView(progressBarLoading);
        } else {
            // A kept view may still be attached to the previous container, so it is detached
            // before being returned again.
            ViewGroup parent = (ViewGroup) flContainer.getParent();
            if (parent != null) {
                parent.removeView(flContainer);
            }
        }

        super.onCreateView(inflater, container, savedInstanceState);
        return flContainer;
    }

    /**
     * Created with the fragment, before onCreateView sets it on the list.
     */
    AdapterView.OnItemClickListener onClickList = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // An item with no link has "" here, because readFeed resets link to that at each item
            // start, so the tap does nothing.
            String link = links.get(position);
            if (link.isEmpty()) return;
            // The web fragment gets the link as its "url" argument and is tagged with this
            // fragment's tag plus "_web".
            GenericWebFragment f = new GenericWebFragment();
            Bundle args = new Bundle();
            args.putString("url", link);
            f.setArguments(args);
            switchFragmentInContainer(f, getTag() + "_web", true);
        }
    };

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        if (moduleData == null) return;
        try {
            // Only the first content object's url is used. If it is missing, the JSONException
            // comes before the wheel is shown, so no download starts and the wheel stays hidden.
            String url = moduleData.getModuleClasses().getJSONArray("content").getJSONObject(0).getString("url");
            progressBarLoading.setVisibility(View.VISIBLE);
            // The downloaded text is handled in onSimpleDownloadCallBack below.
            startSimpleDownload(url, getTag());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached as soon as the download has started, without waiting for it to finish.
        setScreenShotReady();
    }

    @Override
    public void onSimpleDownloadCallBack(String[] content) {
        progressBarLoading.setVisibility(View.GONE);
        // content[0] holds the downloaded text. If it or the array is null, an error toast is
        // shown and the previous list and links stay as they were.
        if (content == null || content[0] == null) {
            Toast.makeText(getActivity(), getString(R.string.alert_unknown_error), Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<MTopicContent> items = new ArrayList<MTopicContent>();
        // links is replaced before parsing so its positions restart at 0 together with the new
        // items list.
        links = new ArrayList<String>();
        try {
            readFeed(content[0], items);
        } catch (XmlPullParserException | IOException e) {
            // On a parse error, the items read before the failure stay in items and links, so the
            // list below still shows them after the toast.
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.alert_unknown_error), Toast.LENGTH_LONG).show();
        }
        mListView.setAdapter(new MTopicsListAdapter(getActivity(), items, getAppId(), designHelper.getContent()));
    }

    /**
     * Adds the RSS items or Atom entries of xml to items, and their links to links. Tags are read
     * by their prefixed names (namespaces are not processed).
     */
    private void readFeed(String xml, ArrayList<MTopicContent> items) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        // inItem limits capture to tags between an item or entry start and its end tag, so the
        // feed's own title and link before the first item are skipped.
        boolean inItem = false;
        String title = "", link = "", html = "", image = "", date = "";
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // getName() is null on text and document events, so name is only compared on start and
            // end tags.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (name.equals("item") || name.equals("entry")) {
                    inItem = true;
                    // Clearing every field at each item start keeps a value missing from this item
                    // from carrying over from the previous one.
                    title = link = html = image = date = "";
                } else if (inItem) {
                    if (name.equals("link")) {
                        // RSS has the link as text, Atom in href; the first link of an entry wins.
                        String href = parser.getAttributeValue(null, "href");
                        // nextText reads the element's text and moves the parser to its end tag.
                        // For an Atom link such as <link href="u"/>, href is "u" and text is "",
                        // so "u" is used.
                        String text = parser.nextText().trim();
                        if (link.isEmpty()) link = href != null ? href : text;
                    } else if (name.equals("enclosure") || name.equals("media:thumbnail") || name.equals("media:content")) {
                        // enclosure, media:thumbnail and media:content all carry the address in a
                        // url attribute, and the first one that has a url is kept.
                        String url = parser.getAttributeValue(null, "url");
                        if (image.isEmpty() && url != null) image = url;
                    } else if (name.equals("title")) {
                        // A later title inside the same item replaces an earlier one.
                        title = parser.nextText().trim();
                    } else if (name.equals("description") || name.equals("summary")
                            || name.equals("content:encoded") || name.equals("content")) {
                        // content:encoded and Atom content hold the full text, so they win over
                        // description and summary.
                        String text = parser.nextText();
                        // Example: description then content:encoded gives the content:encoded
                        // text. With content:encoded first and description second, content:encoded
                        // is kept, because html is no longer empty and "description" does not
                        // start with "content". The text is not trimmed.
                        if (html.isEmpty() || name.startsWith("content")) html = text;
                    } else if (name.equals("pubDate") || name.equals("published") || name.equals("updated")) {
                        String text = parser.nextText().trim();
                        // The first of pubDate, published and updated in an item is kept, so an
                        // Atom entry with published before updated uses published.
                        if (date.isEmpty()) date = text;
                    }
                }
            } else if (event == XmlPullParser.END_TAG && (name.equals("item") || name.equals("entry"))) {
                inItem = false;
                // The parsed date is passed as both date arguments of MTopicContent, and image is
                // "" when no image tag had a url.
                Date createdAt = parseDate(date);
                items.add(new MTopicContent(title, image, "", false, html, createdAt, createdAt));
                // links grows in the same step as items, which keeps their positions aligned.
                links.add(link);
            }
            event = parser.next();
        }
    }

    /**
     * Reads an RSS (RFC 822) or Atom (ISO 8601) date; anything else gives the epoch, since the
     * list needs a date on every item.
     */
    private static Date parseDate(String text) {
        // The ISO zones "Z" and "+01:00" become "+0000" and "+0100", which the Z pattern letter reads.
        String iso = text.replace("Z", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // The patterns are tried in order and the first that parses wins. An RSS date goes against
        // the original text. An Atom date with milliseconds matches the second pattern and one
        // without milliseconds matches the third. Locale.US makes day and month names parse in
        // English whatever the device locale.
        String[][] tries = {{"EEE, dd MMM yyyy HH:mm:ss Z", text},
                {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", iso}, {"yyyy-MM-dd'T'HH:mm:ssZ", iso}};
        for (String[] t : tries) {
            try {
                return new SimpleDateFormat(t[0], Locale.US).parse(t[1]);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return new Date(0);
    }
}
