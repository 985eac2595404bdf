package com.jalvora.id_638564403804898758.application.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
    /**
     * Only the GPS provider is checked, not network location.
     */
    public static boolean isLocationEnabled(Context context) {

        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Splits s into pieces of interval characters; the last piece takes the remainder, so "abcde"
     * with interval 2 gives "ab", "cd", "e". s must be non-empty and interval positive.
     */
    public static String[] splitStringEvery(String s, int interval) {
        // Rounds up so a partial tail still gets a slot: 6 characters at interval 2 give 3 pieces,
        // 5 give 3.
        int arrayLength = (int) Math.ceil(((s.length() / (double) interval)));
        String[] result = new String[arrayLength];

        int j = 0;
        int lastIndex = result.length - 1;
        for (int i = 0; i < lastIndex; i++) {
            result[i] = s.substring(j, j + interval);
            j += interval;
        } //Add the last bit
        // The last slot takes everything left, whether a full or a partial piece.
        result[lastIndex] = s.substring(j);

        return result;
    }

    /**
     * Converts meters to a kilometers or miles String.
     * The conversion is chosen based on the users locale.
     *
     * @param meters Distance in meters
     * @return the formatted distance
     */
    public static String getDistanceFormatted(float meters) {
        String distance;

        Locale l = Locale.getDefault();
        // Locale.US is compared by identity, so only the shared constant instance selects miles
        // here.
        if (l == Locale.US || l.getISO3Country().equals("MMR") || l.getISO3Country().equals("LBR")) {
            // Conversion for distance in miles
            distance = metricMetersToImperialDistance(meters);
        } else {
            distance = metersToKmDistance(meters);
        }
        return distance;
    }

    private static String metricMetersToImperialDistance(float meters) {
        // 0.000621371 is miles per meter, so 1609 m gives about 1.0 mi.
        float miles = meters * 0.000621371F;
        String distance = "< 0.1mi";

        if (miles >= 0.1) {
            // The default locale may use a comma as the decimal separator.
            distance = String.format(Locale.getDefault(), "%.1f", miles);
            String[] f = distance.split("\\.");
            // A zero tenths digit is dropped: 1.0 becomes "1mi" and 2.5 stays "2.5mi".
            if (Integer.valueOf(f[f.length - 1]) == 0) {
                distance = f[0];
            }
            distance = distance + "mi";
        }
        return distance;
    }

    private static String metersToKmDistance(float meters) {
        String distance = "< 0.1 km";
        if (meters >= 100) {
            float km = meters / 1000;
            // The default locale may write "2,5" instead of "2.5", so both separators are handled
            // below.
            distance = String.format(Locale.getDefault(), "%.1f", km);
            String[] f;
            if (distance.contains(".")) {
                f = distance.split("\\.");
            } else {
                f = distance.split(",");
            }
            // 3000 m gives "3km" and 2500 m gives "2.5km". Anything under 100 m stays "< 0.1 km".
            if (Integer.valueOf(f[f.length - 1]) == 0) {
                distance = f[0];
            }
            distance = distance + "km";
        }
        return distance;
    }

    public static boolean saveJson(Context context, String appID, String[] fileName, String[] content) {
        boolean success = true;
        if (fileName.length != content.length) {
            Log.e("UTIL", "Mismatched size of filenames/content");
            success = false;
        } else {
            // write json(s) to file
            for (int i = 0; i < fileName.length; i++) {
                // Keeps writing the remaining files after a failure. The result is false if any
                // single write failed.
                if (!saveJson(context, appID, fileName[i], content[i])) {
                    success = false;
                }
            }
        }
        return success;
    }

    public static boolean saveJson(Context context, String appID, String fileName, String content) {
        boolean success = true;
        if (context == null) {
            success = false;
        } else {
            // Get file
            String filename = fileName + "_json.json";
            // save files in app directory
            File dir = context.getDir(appID, Context.MODE_PRIVATE);
            File jsonFile = new File(dir, filename);
            // Null or empty content writes nothing and still counts as success, so an existing file
            // is left as it was.
            if (content == null || content.isEmpty()) {
                // Do nothing
            } else {
                try {
                    //output stream:
                    FileWriter fw = new FileWriter(jsonFile);
                    BufferedWriter out = new BufferedWriter(fw);

                    // flush and close the writer, closed also when the write fails
                    try {
                        out.write(content);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    public static File getFile(Context context, String appID, String modTag) {
        // Get file
        String filename = modTag + "_json.json";
        // files are stored in the app directory
        File dir = context.getDir(appID, Context.MODE_PRIVATE);
        return new File(dir, filename);
    }

    public static String getStringFromFile(File jsonFile) {
        FileReader freader;
        try {
            freader = new FileReader(jsonFile);
            BufferedReader bufferedReader = new BufferedReader(freader);

            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            // readLine strips line breaks, so the returned text has no newlines.
            // must be closed, also when a read fails; closing the buffer closes freader
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } finally {
                bufferedReader.close();
            }

            return stringBuilder.toString();  //json has been read from file.

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null when the file is missing or can't be read.
        return null;
    }

    /**
     * Color values are read as "#" followed by six hex digits, so each splits into exactly three
     * channels: red, green and blue.
     */
    public static String findDominantColor(JsonHelper.DesignHelper designHelper) {

        String dominant_color = "#";
        ArrayList<String> arrColors = new ArrayList<String>();

        arrColors.add(designHelper.getContent().getColors().getBackground());
        arrColors.add(designHelper.getContent().getColors().getTopbar_background());
        arrColors.add(designHelper.getContent().getColors().getTitle());
        arrColors.add(designHelper.getContent().getColors().getDetail());
        arrColors.add(designHelper.getContent().getColors().getForeground());
        arrColors.add(designHelper.getContent().getColors().getLink());

        arrColors.add(designHelper.getMenu().getColors().getBackground());
        arrColors.add(designHelper.getMenu().getColors().getText());
        arrColors.add(designHelper.getMenu().getColors().getText_selected());
        arrColors.add(designHelper.getMenu().getColors().getBackground());

        // list to safe the highest value of rgb (with the condition that these values are not to dark or bright )
        ArrayList<Integer> hmColor = new ArrayList<Integer>();
        hmColor.add(0);
        hmColor.add(0);
        hmColor.add(0);

        // list to safe the array postion that has the highest value that is appering the most inside an rgb
        int[] highestColorCount = new int[3];
        highestColorCount[0] = 0;
        highestColorCount[1] = 0;
        highestColorCount[2] = 0;

        // get values of rgb
        for (int i = 0; i < arrColors.size(); i++) {
            String hex = arrColors.get(i).replace("#", "");
            ArrayList<Integer> arrRGB = new ArrayList<Integer>();
            int maxHigh = 200; // max light value of a color
            int maxLow = 60;// min light value of a color

            // split into r g b
            for (String rgb : splitStringEvery(hex, 2)) {
                arrRGB.add(Integer.valueOf(rgb, 16));
            }

            // check if value is resonable - take value from the for loop
            boolean disregardValue = true;
            for (int y = 0; y < arrRGB.size(); y++) {
                // A color is kept if at least one channel lies strictly between 60 and 200. A
                // color whose channels are all very dark or all very bright is left out.
                if (arrRGB.get(y) > maxLow && arrRGB.get(y) < maxHigh) {
                    disregardValue = false;
                }
            }

            // take out the most extrem values - on uper and lower end
            // doing this as a extrem value wont be a dominant color in a good designed app, avoid having outlayers
            if (disregardValue == false) {
                // check if the current values are higher
                if (hmColor.get(0) < arrRGB.get(0)) {
                    hmColor.set(0, arrRGB.get(0));
                }

                if (hmColor.get(1) < arrRGB.get(1)) {
                    hmColor.set(1, arrRGB.get(1));
                }

                if (hmColor.get(2) < arrRGB.get(2)) {
                    hmColor.set(2, arrRGB.get(2));
                }

                // find the highest value of the primary colors ( r g b ) and count their occurance
                int highestValue = 0;
                for (int y = 0; y < highestColorCount.length; y++) {
                    if (arrRGB.get(y) > highestValue) {
                        highestValue = arrRGB.get(y);
                    }
                }
                // count the occurance of the primary color values ( r g b )
                for (int y = 0; y < highestColorCount.length; y++) {
                    if (arrRGB.get(y) == highestValue) {
                        highestColorCount[y]++;
                    }
                }
            }
        }

        // find the highest occuring color out of the primary colors ( r g b )
        int highestCount = 0;
        for (int color : highestColorCount) {
            if (highestCount < color) {
                highestCount = color;
            }
        }

        // compare if the occurances are the highest for each primary color
        for (int i = 0; i < highestColorCount.length; i++) {
            // check for multiple equal values and set 0
            if (highestColorCount[i] - 1 >= highestCount) {
                hmColor.set(i, 0);
            }

            // Single-digit hex values are padded so each channel always adds two characters: 5
            // becomes "05", and the result is "#" plus six digits.
            String hexVal = Integer.toString(hmColor.get(i), 16);
            if (hexVal.length() < 2) {
                hexVal = "0" + hexVal;
            }
            dominant_color += hexVal;
        }
        return dominant_color;
    }

    public static boolean checkPermission(Context context, String permission)
    {
        // Before Android M, permissions are granted at install time, so they are reported as
        // granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        return  true;
    }

    public static Drawable getDrawable(Context context, int resID)
    {
        Drawable drawable;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The two-argument form takes a theme; null means no theme is applied.
            drawable = context.getResources().getDrawable(resID, null);
        }
        else
        {
            drawable = context.getResources().getDrawable(resID);
        }

        return drawable;
    }

    // Parses our ISO Format Date Strings into Date instances.
    // Note that we are parsing the ISO string here and not the app's own date format!
    public static Date isoStringToDateInstance(String iso8601string) {
        // An empty string gives null without trying to parse.
        if (iso8601string.isEmpty()) return null;

        // A trailing "Z" (UTC) is rewritten as the RFC 822 zero offset "+0000", the form the Z
        // pattern letter reads.
        String s = iso8601string.replace("Z", "+0000");
        Date date = null;
        try {
            // The input must include milliseconds. A string without ".SSS" fails to parse and null
            // is returned.
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Orders dates newest first, as the news, offer and topic lists show them; a missing date
     * sorts last.
     */
    public static int compareNewestFirst(Date date, Date another) {
        if (date == null || another == null) return date == another ? 0 : date == null ? 1 : -1;
        return another.compareTo(date);
    }


    /**
     * Collects only capture group 1 of each match, so regex must define at least one group.
     */
    public static ArrayList<String> regexCaptureGroups(String s, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(s);

        ArrayList<String> matches = new ArrayList<String>();
        while (m.find()) {
            String match = m.group(1);
            matches.add(match);
        }
        // When nothing matches, the list holds one empty string instead of being empty, so callers
        // can always read index 0.
        if (matches.isEmpty()) matches.add("");

        return matches;
    }


}
