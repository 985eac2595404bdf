/*
 * Maps module-type ID strings to Module objects, each holding a fragment class and an entry key.
 * The constructor fills the table once, and getModuleForKey is its only reader, returning the
 * Module or null.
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

/**
 * Like ModulesList, but it returns Module objects and holds only one ID per class. The
 * 511… IDs are not included, so a lookup for them returns null.
 * MMrCapHereWeAre's content key differs: "location" here, "content" in ModulesList.
 */
@SuppressWarnings("rawtypes")
public final class ModulesListNew {
    /**
     * A Module exposes only getEntryClass, so callers of this table can read the key string but
     * not the stored class.
     */
    private final HashMap<String, Module> modulesList;

    public ModulesListNew() {

        // Seventeen distinct IDs are put below, so no entry overwrites another. The order of the
        // puts has no effect on lookups.
        modulesList = new HashMap<>();


        // The second argument becomes the Module's entryClass, which getEntryClass returns. For
        // this ID that is "content".
        modulesList.put("208476396064867478", new Module(MContent.class, "content"));
        modulesList.put("208476396106810519", new Module(MListView.class, "listitem"));
        modulesList.put("208476396232639642", new Module(MWeb.class, "content"));
        modulesList.put("208476396299748509", new Module(MGallery.class, "image"));

        modulesList.put("208476396274582684", new Module(MDirections.class, "destination"));
        modulesList.put("208476396207473817", new Module(MQRScanner.class, "qr"));
        modulesList.put("208476396173919384", new Module(MNews.class, "newsitem"));
        modulesList.put("208476396257805467", new Module(MTopics.class, "topics"));
        modulesList.put("243119060529710743", new Module(MPdfViewer.class, "content"));
        modulesList.put("253318527589549292", new Module(MRSSFeed.class, "content"));
        modulesList.put("310633664285247485", new Module(MQuiz.class, "settings"));
        // MForm and MLocations are listed in a different order than in ModulesList. Order does not
        // matter in a HashMap, so both tables give the same result for these two IDs.
        modulesList.put("537494044066973289", new Module(MForm.class, "forms"));
        modulesList.put("506958707108611651", new Module(MLocations.class, "marker"));

        //mr CAP
        modulesList.put("208476396392023201", new Module(MMrCapHereWeAre.class, "location"));
        // These three MrCap entries carry the same keys as their ModulesList counterparts:
        // "service", "newsitem" and "offer".
        modulesList.put("208476396341691551", new Module(MMrCapServiceProgram.class, "service"));
        modulesList.put("208476396316525726", new Module(MMrCapNews.class, "newsitem"));
        modulesList.put("208476396366857376", new Module(MMrCapNotRegistered.class, "offer"));

    }

    /**
     * Gives null for an ID that is not listed and for a null argument, so callers must check the
     * result before calling getEntryClass on it.
     */
    public Module getModuleForKey(String module) {
        if (modulesList.containsKey(module)) return modulesList.get(module);
        return null;
    }

}
