/*
 * Maps module-type ID strings to a ValuePair holding the fragment class that shows that module and
 * the content key for its data. The constructor fills the table once. No method here adds or
 * removes entries, so every instance holds the same nineteen pairs. getModuleForKey is the only
 * way to read them: a caller passes an ID string and gets the matching pair, or null when the ID
 * is not listed.
 */
package com.jalvora.id_638564403804898758.modules;

import com.jalvora.id_638564403804898758.modules.mContent.MContent;
import com.jalvora.id_638564403804898758.modules.mDirections.MDirections;
import com.jalvora.id_638564403804898758.modules.mForms.MForm;
import com.jalvora.id_638564403804898758.modules.mGallery.MGallery;
import com.jalvora.id_638564403804898758.modules.mListview.MListView;
import com.jalvora.id_638564403804898758.modules.mLocation.MLocations;
import com.jalvora.id_638564403804898758.modules.mNews.MNews;
import com.jalvora.id_638564403804898758.modules.mPdfViewer.MPdfViewer;
import com.jalvora.id_638564403804898758.modules.mQRScanner.MQRScanner;
import com.jalvora.id_638564403804898758.modules.mQuiz.MQuiz;
import com.jalvora.id_638564403804898758.modules.mRSSFeed.MRSSFeed;
import com.jalvora.id_638564403804898758.modules.mTopics.MTopics;
import com.jalvora.id_638564403804898758.modules.mWeb.MWeb;
import com.jalvora.id_638564403804898758.modules.mrcap.hereweare.MMrCapHereWeAre;
import com.jalvora.id_638564403804898758.modules.mrcap.login.MMrCapNotRegistered;
import com.jalvora.id_638564403804898758.modules.mrcap.news.MMrCapNews;
import com.jalvora.id_638564403804898758.modules.mrcap.serviceprogram.MMrCapServiceProgram;

import java.util.HashMap;

@SuppressWarnings("rawtypes")
public final class ModulesList {
    /**
     * Lookups match the exact ID string, so the same number written another way, for example with
     * a leading zero or surrounding spaces, finds nothing.
     */
    private final HashMap<String, ValuePair> modulesList;

    public ModulesList() {

        // The map is built in the constructor, so each new ModulesList pays for all the puts and
        // holds its own copies of the ValuePair objects.
        modulesList = new HashMap<>();

        // Two different IDs map to MContent with the same "content" key. Both resolve to the same
        // class and key, but through separate ValuePair instances.
        modulesList.put("208476396064867478", new ValuePair(MContent.class, "content"));
        modulesList.put("511429284477273786", new ValuePair(MContent.class, "content"));

        // Content keys vary by class: "listitem" for the list view and "image" for the gallery,
        // while several classes share "content".
        modulesList.put("208476396106810519", new ValuePair(MListView.class, "listitem"));
        modulesList.put("208476396232639642", new ValuePair(MWeb.class, "content"));
        modulesList.put("511438215601718978", new ValuePair(MWeb.class, "content"));
        modulesList.put("208476396299748509", new ValuePair(MGallery.class, "image"));

        modulesList.put("208476396274582684", new ValuePair(MDirections.class, "destination"));
        modulesList.put("208476396207473817", new ValuePair(MQRScanner.class, "qr"));
        modulesList.put("208476396173919384", new ValuePair(MNews.class, "newsitem"));
        modulesList.put("208476396257805467", new ValuePair(MTopics.class, "topics"));
        modulesList.put("243119060529710743", new ValuePair(MPdfViewer.class, "content"));
        modulesList.put("253318527589549292", new ValuePair(MRSSFeed.class, "content"));
        // Every ID in this table is distinct, so no put replaces an earlier one. The order of the
        // puts has no effect on lookups.
        modulesList.put("310633664285247485", new ValuePair(MQuiz.class, "settings"));
        modulesList.put("506958707108611651", new ValuePair(MLocations.class, "marker"));
        modulesList.put("537494044066973289", new ValuePair(MForm.class, "forms"));


        //mr CAP
        modulesList.put("208476396392023201", new ValuePair(MMrCapHereWeAre.class, "content"));
        // MMrCapNews below shares the "newsitem" key with MNews, so data read under that key looks
        // the same to both classes.
        modulesList.put("208476396341691551", new ValuePair(MMrCapServiceProgram.class, "service"));
        modulesList.put("208476396316525726", new ValuePair(MMrCapNews.class, "newsitem"));
        modulesList.put("208476396366857376", new ValuePair(MMrCapNotRegistered.class, "offer"));
    }

    /**
     * Returns the stored pair for a listed ID, or null for any other string. A null argument also
     * gives null, because containsKey(null) is false when no null key was stored.
     */
    public ValuePair getModuleForKey(String module) {
        if (modulesList.containsKey(module)) return modulesList.get(module);
        return null;
    }

}
