package com.jalvora.id_638564403804898758.modules.mTopics;

/**
 * One topic of the topics module; its id is the push channel it subscribes to. The description
 * is not shown anywhere, so it is not kept.
 */
public class MTopicItems {

    private String title;
    private String objectId;

    /**
     * description may be anything, including null; nothing in this class reads it.
     */
    public MTopicItems(String title, String description, String objectId) {
        this.title = title;
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    public String getObjectId() {
        return objectId;
    }
}
