package com.jalvora.id_638564403804898758.application.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvora.id_638564403804898758.JalvoRaApp;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Helper class to handle the communication between the database and the list containing all the recently opened APSiApps.
 * The structured table looks like:
 * <p/>
 * Column   |       Value
 * <p/>
 * _id      |       Application's ID
 * title    |       Application's Name
 * date     |       Application's update date
 * image    |       Application's logo (URI has string)
 */
public class AppsListSQLiteHelper {

    // Database fields
    private SQLiteDatabase database;
    private final AppsListDataSource dbHelper;
    private final String[] allColumns = { "_id", "title", "date", "image" };

    public AppsListSQLiteHelper(Context context) {
        dbHelper = new AppsListDataSource(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Create or update an application inside the database.
     * @param id application's identifier
     * @param name application's name
     * @param date application's update date
     * @param image application's logo image URI
     *
     * @return returns the registered Application or the updated one.
     */
    public JalvoRaApp createOrUpdateAppEntry (String id, String name, String date, String image){
        // Looks the id up first so that an existing row is updated instead of a second row being
        // inserted.
        Cursor cursor = database.query("apps", allColumns,"_id=?", new String[] {id}, null, null, null);
        JalvoRaApp mJalvoRaApp;
        if(cursor.getCount() != 0){
            // Passes a null calendar, since updateApp writes only the image and title, and the
            // date is refreshed on the next line.
            JalvoRaApp app = new JalvoRaApp(id, name, null,image);
            updateApp(app);
            updateUpdatedAt(id);
            // The row is read back after the updates, so the returned object carries the new
            // title, image and timestamp.
            cursor.moveToFirst();
            mJalvoRaApp = cursorToJalvoRaObject(cursor);
            cursor.close();
        } else {
            // The lookup cursor is closed before inserting because it held no rows.
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("title", name);
            // The date text should match the "yyyyMMdd'T'HHmmss" pattern, or reading it back gives
            // the current time instead.
            values.put("date", date);
            values.put("image", image);
            database.insert("apps", null, values);
            Cursor newCursor = database.query("apps",
                    allColumns,"_id=?",new String[] {id},null,null,null);
            // The inserted row is read back so the caller gets the same parsed form as getAllApps
            // returns.
            newCursor.moveToFirst();
            mJalvoRaApp = cursorToJalvoRaObject(newCursor);
            newCursor.close();
        }
        return mJalvoRaApp;
    }

    /**
     * This function returns all Applications stored in the local database as an ArrayList.
     *
     * @return an ArrayList containing all stored APSiApps;
     */
    public ArrayList<JalvoRaApp> getAllApps(){
        // Returns an empty list when the table has no rows, never null.
        ArrayList<JalvoRaApp> apsApps = new ArrayList<>();

        Cursor cursor = database.query("apps", allColumns, null, null, null, null, null, null);
        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop does not run.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            JalvoRaApp jalvoRaApp = cursorToJalvoRaObject(cursor);
            apsApps.add(jalvoRaApp);
            cursor.moveToNext();
        }
        cursor.close();

        return apsApps;
    }

    /**
     * Columns are read by index in allColumns order: 0 id, 1 title, 2 date, 3 image.
     */
    private JalvoRaApp cursorToJalvoRaObject(Cursor cursor){
        String sDate = cursor.getString(2);
        Date date = null;
        // Same pattern updateUpdatedAt writes, e.g. "20240102T130500" is 2 Jan 13:05:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
        try {
            date = sdf.parse(sDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Falls back to the current time when the stored date cannot be parsed.
        GregorianCalendar calendar = new GregorianCalendar();
        if (date != null) {
            calendar.setTime(date);
        }
        return new JalvoRaApp(cursor.getString(0), cursor.getString(1), calendar, cursor.getString(3));
    }

    /**
     * This function updates an APSiApp entry inside the local database idicated by its
     * identifier and the new {@link com.jalvora.id_638564403804898758.JalvoRaApp} Object.
     *
     * @param app       new APSiApp Object to replace the database's one
     * @return          true if operation was successful, else false.
     */
    public boolean updateApp(JalvoRaApp app){
        // Only exceptions count as failure; an id matching no row still returns true.
        boolean saved = true;
        try{
            ContentValues cv = new ContentValues();
            cv.put("image", app.getImageAppIconURI());
            cv.put("title", app.getAppName());
            database.update("apps", cv, "_id=?", new String[] {app.getId()});
        } catch (Exception e){
            e.printStackTrace();
            saved = false;
        }
        return  saved;
    }

    /**
     * This function updates an APSiApps last update date time inside the database indicated by
     * its identifier.
     * @param id        identifier of the APSiApp to update
     * @return          true if operation was successful, else false.
     */
    public boolean updateUpdatedAt(String id){
        boolean saved = true;
        ContentValues cv = new ContentValues();
        Date d = new Date();
        // Uses the device's local time, with no time zone in the stored text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
        String dateString = sdf.format(d);
        cv.put("date", dateString);
        try{
            database.update("apps", cv, "_id=?", new String[] {id});
        } catch (Exception e){
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Deletes a given APSiApp entry identified by its identifier;
     * @param id            identifier of the APSiApp to delete;
     * @return              true if operation was successful, else false.
     */
    public boolean deleteWithId(String id){
        // Returns true even when no row matched the id, since the affected row count is ignored.
        boolean deleted = true;
        try{
            database.delete("apps", "_id = ?", new String[] {id});
        } catch (Exception e){
            e.printStackTrace();
            deleted = false;
        }
        return deleted;
    }

}
