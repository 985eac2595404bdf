/*
 * Holds one gallery entry in one of two shapes, either a src URL plus thumb or a thumb plus an
 * images array, and the field left unset stays null. Consumers tell the shapes apart by checking
 * getImages() for null.
 */
package com.jalvora.id_638564403804898758.modules.mGallery;

import org.json.JSONArray;

public class MGalleryItems {
    private String imageURL;
    private String thumb;
    private String title;
    private String description;
    private JSONArray images;


    public MGalleryItems(String imageURL, String thumb, String title, String description) {
        this.imageURL = imageURL;
        this.thumb = thumb;
        this.title = title;
        this.description = description;
    }

    /**
     * imageURL stays null here, so readers must branch on images first.
     */
    public MGalleryItems(String thumb, JSONArray images, String title, String description) {
        this.thumb = thumb;
        this.images = images;
        this.title = title;
        this.description = description;
    }

    public String getThumb() {
        return thumb;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public JSONArray getImages() {
        return images;
    }
}
