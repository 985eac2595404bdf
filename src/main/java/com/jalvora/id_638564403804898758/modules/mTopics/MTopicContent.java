package com.jalvora.id_638564403804898758.modules.mTopics;

import com.jalvora.id_638564403804898758.application.util.Util;

import java.util.Date;

/**
 * A single topic message parsed from the "messages" JSON array. All fields are set once in the
 * constructor and never changed afterwards.
 */
public class MTopicContent implements Comparable<MTopicContent> {
    private String title;
    private String image;
    private String author;
    private boolean push;
    private Date createdAt;
    private Date updatedAt;
    private String html;

    public MTopicContent(String title, String image, String author, boolean push, String html, Date createdAt, Date updatedAt) {
        this.title = title;
        this.image = image;
        this.author = author;
        this.push = push;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.html = html;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getAuthor() {
        return author;
    }

    public String getHtml() {
        return html;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public int compareTo(MTopicContent another) {
        // Sorts newest updatedAt first by comparing the other item's date against this one.
        // readMessages leaves updatedAt null when the field is missing or empty; such items sort
        // last.
        return Util.compareNewestFirst(updatedAt, another.getUpdatedAt());
    }
}
