/*
 * Sets up push notifications and crash reporting at startup, picks a SharedPreferences file, and
 * lazily loads the app's JSON configuration from private storage. getModuleHelper, getHelper and
 * getDesignHelper each take the app id from the "app_id" preference, use the bundled app_id
 * resource instead when that is empty outside viewer mode, read "<id>_json.json" from that id's
 * private directory and parse it with Gson into cached fields. prefs is assigned in onCreate, so
 * these getters depend on onCreate having run.
 */
package com.jalvora.id_638564403804898758;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.ModuleHelper;
import com.jalvora.id_638564403804898758.application.util.push.NotificationOpenedHandler;
import com.jalvora.id_638564403804898758.modules.ModulesList;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ApplicationSpottr extends Application {

	private JsonHelper.DesignHelper designHelper;
	private JsonHelper helper;
	/**
	 * Modules left after checkModules drops unknown types; null until loaded or when the file
	 * could not be parsed.
	 */
	private List<ModuleHelper.Modules> moduleHelper;


	/**
	 * Either the app-specific or the shared viewer preferences file; the source of "app_id" for
	 * every loader below.
	 */
	private SharedPreferences prefs;

	@Override
	public void onCreate() {
		super.onCreate();
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new NotificationOpenedHandler(this))
                .init();
        // Initialize Crashlytics
        Fabric.with(this, new Crashlytics());
		// If the app is run from viewer switch to common sharedPreferences
		if (!getResources().getBoolean(R.bool.is_viewer)) {
			prefs = getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
		} else {
			// In viewer mode the same preferences file is used whatever app is shown, so the
			// stored "app_id" selects the configuration.
			prefs = getSharedPreferences("jalvora", Activity.MODE_PRIVATE);
		}
	}

	/**
	 * Cached after the first successful parse; a missing file is retried on the next call.
	 */
	public List<ModuleHelper.Modules> getModuleHelper() {
		if (moduleHelper == null) {
			String id = prefs.getString("app_id", "");

			// Fall back to the bundled app id when not running in the viewer
			if (id.isEmpty() && !getResources().getBoolean(R.bool.is_viewer)) {
				id = getString(R.string.app_id);
			}
			String jsonApp = getStringFromFile(getAppFile(id));
			Gson gson = new Gson();
			// If the file could not be read jsonApp is null, Gson returns null and no modules are
			// held, so this returns null as getHelper does.
			ModuleHelper moduleHelper = gson.fromJson(jsonApp, ModuleHelper.class);
			if (moduleHelper != null) {
				setModuleHelper(moduleHelper);
			}
		}
		return moduleHelper;
	}

	public void setModuleHelper(ModuleHelper moduleHelper) {
		// The argument must not be null; checkModules removes unrecognised entries from the list
		// it is given.
		List<ModuleHelper.Modules> modulesList = moduleHelper.getModules();
		this.moduleHelper = checkModules(modulesList);
	}

	/**
	 * Check modules and remove ones that are not recognised
	 */

	private ArrayList<ModuleHelper.Modules> checkModules(List<ModuleHelper.Modules> modulesList) {

		ModulesList mModulesList = new ModulesList();

		// An unknown mod_type makes getModuleForKey yield null, so getClassName throws and the
		// entry is removed. For [a, x, b] with x unknown, i=1 removes x, the recursive call
		// rechecks [a, b], then the outer loop reaches i=2, which is past the end, and stops.
		for (int i = 0; i < modulesList.size(); i++) {
			try {
				mModulesList.getModuleForKey(modulesList.get(i).getMod_type()).getClassName();
			} catch (NullPointerException e) {
				Log.e(ApplicationSpottr.class.toString(), "Could not find module in : '" + modulesList.get(i).getMod_type() + "' in <ModulesList>, removing from list");
				modulesList.remove(i);
				e.printStackTrace();
				checkModules(modulesList);
			}
		}
		// Returns a new list holding the filtered entries.
		return new ArrayList<>(modulesList);
	}


	public JsonHelper getHelper() {
		if (helper == null) {
			String id = prefs.getString("app_id", "");
			if (id.isEmpty() && !getResources().getBoolean(R.bool.is_viewer)) {
				id = getResources().getString(R.string.app_id);
			}
			String jsonApp = getStringFromFile(getAppFile(id));
			// Tags crash reports with the app id before parsing, so even a failed parse is
			// reported under that id.
			Crashlytics.setUserIdentifier(id);
            Crashlytics.setString("APP_ID", id);
            Crashlytics.log("APP_ID: " + id);
			Gson gson = new Gson();
			JsonHelper h = gson.fromJson(jsonApp, JsonHelper.class);
			setHelper(h);
		}

		return helper;
	}

	/**
	 * A null helper leaves the cached designHelper unchanged.
	 */
	public void setHelper(JsonHelper helper) {
		this.helper = helper;
		if (this.helper != null) {
			this.designHelper = helper.getDesign();
		}

	}

	public JsonHelper.DesignHelper getDesignHelper() {
		// Rereads and reparses the file, replacing helper even if it was already cached.
		if (designHelper == null) {
			String id = prefs.getString("app_id", "");
			if (id.isEmpty() && !getResources().getBoolean(R.bool.is_viewer)) {
				id = getString(R.string.app_id);
			}
			String jsonApp = getStringFromFile(getAppFile(id));
			Gson gson = new Gson();
			JsonHelper h = gson.fromJson(jsonApp, JsonHelper.class);
			setHelper(h);
			// If parsing gave null, getHelper reads and parses the file once more before this
			// check.
			if (getHelper() != null) {
				designHelper = getHelper().getDesign();
			}

		}
		return designHelper;
	}

	private File getAppFile(String appID) {
		File path = getDir(appID, Activity.MODE_PRIVATE);
		// For id "123" this is "123_json.json" inside the directory getDir returns for "123".
		return new File(path, appID + "_json.json");
	}


	/**
	 * Method that transforms a text file into a String.
	 *
	 * @return the file content, or null if it could not be read
	 */
	private String getStringFromFile(File file) {
		try {
			FileReader reader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(reader);

			StringBuilder stringBuilder = new StringBuilder();
			String line;

			// readLine drops line breaks, so lines are joined with nothing between them.
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
			reader.close();
			bufferedReader.close();
			return stringBuilder.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after a read failure; callers pass this null on to Gson.
		return null;
	}

}
