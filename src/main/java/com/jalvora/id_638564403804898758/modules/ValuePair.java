package com.jalvora.id_638564403804898758.modules;

/**
 * Holds a fragment class and a content key. The constructor stores the key passed as className,
 * and getClassName returns that key, not a class name.
 */
public class ValuePair {
    private Class<?> clazz;
    private String content;

    public ValuePair(Class<?> clazz, String className) {
        this.clazz = clazz;
        content = className;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getClassName() {
        return content;
    }
}
