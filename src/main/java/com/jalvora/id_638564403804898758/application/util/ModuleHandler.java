/*
 * Loads and stores module JSON for an app: getModule reads the module file located by Util, parses
 * it and wraps it in APSModuleClasses, and saveModule writes the JSON through Util.saveJson and
 * then reads it back the same way.
 */
package com.jalvora.id_638564403804898758.application.util;

import android.content.Context;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleHandler {

    /**
     * Returns null when the file is missing, or when the JSON lacks a classes object or a mod_type
     * string, since those JSONExceptions are caught here.
     */
    public static APSModuleClasses getModule(Context context, String modID, String appID){

        APSModuleClasses moduleClasses = null;
        File modLocal = Util.getFile(context, appID, modID);

        //Read and parse the stored module
        if(modLocal != null && modLocal.exists()) {
            String moduleString = Util.getStringFromFile(modLocal);
            try {
                JSONObject moduleObject = new JSONObject(moduleString);
                JSONObject classesObject = moduleObject.getJSONObject("classes");
                String currentModuleTypeID = moduleObject.getString("mod_type");
                moduleClasses = new APSModuleClasses(modID, currentModuleTypeID, moduleObject, classesObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return moduleClasses;
    }

    public static APSModuleClasses saveModule(Context context, String jalvoRaID, String moduleID, String moduleJSON){
        boolean saved = Util.saveJson(context, jalvoRaID, moduleID, moduleJSON);
        if(saved){
            // getModule takes the module id before the app id, the reverse of this method's order.
            return getModule(context, moduleID, jalvoRaID);
        }
        return null;
    }

    public static APSModuleClasses saveModule(Context context, String jalvoRaID, String moduleID, JSONObject moduleJSON){
        return saveModule(context, jalvoRaID, moduleID, moduleJSON.toString());
    }
}
