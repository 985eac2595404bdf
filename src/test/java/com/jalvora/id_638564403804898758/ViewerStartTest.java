/*
 * Checks the launch path end to end: one app entry is stored through AppsListSQLiteHelper, the
 * launcher activity is started with the package's own launch intent, and the home screen it hands
 * over to must come to list exactly that entry. AppTestSupport.server() is called before each
 * test.
 */
package com.jalvora.id_638564403804898758;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.jalvora.id_638564403804898758.application.util.AppsListSQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewerStartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
    }

    @Test
    public void launcherOpensViewerHomeWithStoredApps() throws Exception {
        // The helper is opened, written and closed before the launch, so the entry is already in
        // storage when the home screen reads its list.
        AppsListSQLiteHelper db = new AppsListSQLiteHelper(RuntimeEnvironment.getApplication());
        db.open();
        db.createOrUpdateAppEntry("424242", "Stored app", "20261201T120000", "");
        db.close();

        // The package manager's launch intent is what a tap on the home-screen icon sends; setup()
        // drives ApplicationLoader through create, start and resume.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(ApplicationLoader.class, launch).setup();

        // ApplicationLoader is expected to start MainActivity next; nextActivity returns that
        // started activity so its views can be inspected.
        final MainActivity home = AppTestSupport.nextActivity(MainActivity.class);
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerViewMain);
        // Polled, because the adapter may be unset or still empty when the activity is returned.
        AppTestSupport.waitFor("the stored app in the list", new AppTestSupport.Condition() {
            @Override
            public boolean met() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 1
                        && AppTestSupport.screenText(list).contains("Stored app");
            }
        });
        // A single launch must leave rate_count in the "jalvora" preferences at 1; the default 0
        // means nothing wrote it.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("jalvora", 0).getInt("rate_count", 0));
        assertTrue(AppTestSupport.screenText(home.getWindow().getDecorView()).contains("Stored app"));
    }
}
