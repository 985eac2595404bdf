package com.jalvora.id_638564403804898758.modules;

/**
 * Holds a fragment class and a content key. The constructor stores the key passed as contentKey,
 * and getClassName returns that key, not a class name.
 */
public class ValuePair {
    private Class<?> clazz;
    private String content;

    public ValuePair(Class<?> clazz, String contentKey) {
        this.clazz = clazz;
        content = contentKey;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getClassName() {
        return content;
    }
}
