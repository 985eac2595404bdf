/*
 * Holds one grid menu entry: its icon URL, display name, module id and module type, all fixed at
 * construction.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

public class MenuItems {

    private String iconURL;
    private String itemName;
    private String moduleID;
    /**
     * GridViewFragment uses this type as the key into ModulesList to choose which fragment class
     * to open.
     */
    private String moduleType;

    public MenuItems(String iconURL, String itemName, String moduleID, String moduleType) {
        this.iconURL = iconURL;
        this.itemName = itemName;
        this.moduleID = moduleID;
        this.moduleType = moduleType;
    }

    public String getModuleType() {
        return moduleType;
    }

    public String getModuleID() {
        return moduleID;
    }

    public String getIconURL() {
        return iconURL;
    }

    public String getItemName() {
        return itemName;
    }

}
