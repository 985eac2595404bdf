package com.jalvora.id_638564403804898758.application.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class APSApplicationHelper {

    /**
     * Reads the stored app JSON file (appID + "_json.json") as a String
     * @param context
     * @param appID    Application ID as String
     * @return the file's text, or null when it is missing or cannot be read
     */
    public static String getAppString(Context context, String appID){
        // getDir creates the per-app directory if it is missing, so only the JSON file itself can
        // be absent.
        File directory = context.getDir(appID, Context.MODE_PRIVATE); //Creating an internal dir;
        File fileWithinMyDir = new File(directory, appID + "_json.json"); //Getting a file within the dir.
        if (fileWithinMyDir.exists()){
            try {
                FileReader fReader = new FileReader(fileWithinMyDir);
                BufferedReader br = new BufferedReader(fReader);
                StringBuilder sb = new StringBuilder();
                String current;
                // readLine strips line terminators, so the returned text is the file's lines
                // joined with no separators. Closing br, also when a read fails, closes fReader.
                try {
                    while ((current = br.readLine()) != null){
                        sb.append(current);
                    }
                } finally {
                    br.close();
                }
                return sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
