package com.jalvora.id_638564403804898758.application.util;

import android.content.Context;

import com.jalvora.id_638564403804898758.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps to generate a subclass query. The specific
 * url of the specific endpoint and server to query the subclass data is
 * obtained from strings.xml
 */
public class QuerySubclasses{

    /**
     * Formats an HTTP-GET targeted URL to fetch the subclass data from a specific endpoint
     * @param context   {@link Context} to access the staticly defined URL
     * @param syncClass Subclass name (Object Token) to fetch data from
     * @param sObjectID the ID of the object containing the Subclass
     * @param where     Subclass internal Index name to filter data
     * @param equals    Expected value of the filtered data to be returned
     * @return the query URL
     */
    public static String formatQuery(Context context, String syncClass, String sObjectID, String where, String[] equals){
        String apiURL = context.getString(R.string.api_url);
        StringBuilder subUrl = new StringBuilder(); //start building url by subclass path
        String whereStr = "";

        JSONObject whereObject = new JSONObject();
        try {
            // A null equals array throws NullPointerException here, which this catch does not
            // handle.
            JSONArray jsArrWhere = new JSONArray(Arrays.asList(equals));
            whereObject.put(where, jsArrWhere);
            // Encoded as a query value, so quotes, spaces, "&", "#" and "/" in it reach the server.
            whereStr = URLEncoder.encode(whereObject.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        subUrl.append(apiURL)
                .append(context.getString(R.string.api_mods_data))
                .append("/")
                .append(sObjectID)
                .append("/")
                .append(syncClass)
                .append("?where=")
                .append(whereStr);
        return subUrl.toString();
    }

}
