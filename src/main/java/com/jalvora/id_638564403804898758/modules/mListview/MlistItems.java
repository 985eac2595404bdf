package com.jalvora.id_638564403804898758.modules.mListview;

/**
 * Template class for an MListViewArrayAdapter item
 */
public class MlistItems implements Comparable<MlistItems>{

    public String getId() {

        return id;
    }

    //
    // Fields
    //

    private String title;
    private String subtitle;
    private String imageURL;
    private String id;

    //
    // Constructor
    //

    public MlistItems(String title, String subtitle, String imageURL, String id){
        this.title = title;
        this.subtitle = subtitle;
        this.imageURL = imageURL;
        this.id = id;
    }

    //
    // Methods
    //

    public String getTitle() {

        return title;
    }

    public String getSubtitle() {

        return subtitle;
    }

    public String getImageURL() {

        return imageURL;
    }

    @Override
    public int compareTo(MlistItems another) {
        int result = 0;
        // Orders by first letter only, ignoring case, and ties the rest, so "apple" and "Avocado"
        // compare equal; an empty title sorts before every other title.
        if (getTitle().length() >= 1 && another.getTitle().length() >= 1) {
            String sAnother = another.getTitle().toLowerCase().substring(0, 1);
            result = getTitle().toLowerCase().substring(0, 1).compareTo(sAnother);
        } else {
            result = Math.min(getTitle().length(), 1) - Math.min(another.getTitle().length(), 1);
        }
        return result;
    }
}
