package com.jalvora.id_638564403804898758.modules.mrcap.serviceprogram;

/**
 * Holds one service entry; fields are package-private and have no setters, so they are filled by
 * MMrCapServiceProgram.onRedrawView in this package.
 */
public class ServiceListItems {
    String title;
    String imageURL;
    String html;

    public String getTitle() {
        return title;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getHtml() {
        return html;
    }
}
