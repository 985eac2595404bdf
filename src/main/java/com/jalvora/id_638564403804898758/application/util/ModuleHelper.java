/*
 * Models a JSON list of modules, each with an id, type, owning app id, name and icon, held in the
 * modules field and read through getters only.
 */
package com.jalvora.id_638564403804898758.application.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

public class ModuleHelper {

    /**
     * Field names such as mod_type and app_id must equal the JSON keys for reflective mapping to
     * fill them.
     */
    public class Modules{
        public class Icon implements JsonDeserializer<Icon>{
            private String url;

            public String getUrl() {
                return url;
            }

            @Override
            public Icon deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return null;
            }
        }
        private String id;
        private String mod_type;
        private String app_id;
        private String name;
        private Icon icon;

        public String getId() {
            return id;
        }

        public String getMod_type() {
            return mod_type;
        }

        public String getApp_id() {
            return app_id;
        }

        public String getName() {
            return name;
        }

        public Icon getIcon() {
            return icon;
        }
    }

    /**
     * Stays null, not empty, when the JSON has no modules key.
     */
    private List<Modules> modules;

    public List<Modules> getModules() {
        return modules;
    }

}
