/*
 * Pairs a class with an entry-class string given at construction, and only the string can be read
 * back, through getEntryClass.
 */
package com.jalvora.id_638564403804898758.modules;

public class Module {

    private Class<?> clazz;
    private String entryClass;


    public Module(Class<?> clazz, String entryClass) {
        this.clazz = clazz;
        this.entryClass = entryClass;
    }

    public String getEntryClass() {
        return entryClass;
    }
}
