/*
 * Holds one parsed module: its id, its type id, the whole module JSON and its classes object, as
 * built by ModuleHandler.getModule. Getters hand back the held JSONObject references themselves,
 * so changes to them show in this holder.
 */
package com.jalvora.id_638564403804898758.application.util;

import org.json.JSONObject;

public class APSModuleClasses {

    private String moduleID;
    private JSONObject moduleData;
    private JSONObject moduleClasses;
    private String moduleTypeID;

    public APSModuleClasses(String moduleID, String moduleTypeID, JSONObject moduleData, JSONObject moduleClasses){
        this.moduleID = moduleID;
        this.moduleTypeID = moduleTypeID;
        this.moduleData = moduleData;
        this.moduleClasses = moduleClasses;
    }

    public String getModuleID(){
        return this.moduleID;
    }

    public String getModuleTypeID(){
        return this.moduleTypeID;
    }

    public JSONObject getModuleData(){
        return this.moduleData;
    }

    public JSONObject getModuleClasses(){
        return this.moduleClasses;
    }
}
