package com.jalvora.id_638564403804898758.application.navigationmodes;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalvora.id_638564403804898758.EmptyAppActivity;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.GridViewFragment;
import com.jalvora.id_638564403804898758.application.util.Response;
import com.jalvora.id_638564403804898758.modules.MainFragment;

/**
 * Activity for the grid navigation mode: a tile per module, and a tapped module opens on top of
 * the grid so Back returns to it.
 */
public class MainViewAppGridMenu extends MainActivityApplication {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar((android.support.v7.widget.Toolbar) findViewById(R.id.toolbar));

        // An app without modules waits on the empty screen, which reopens it once content arrives.
        if (moduleHelper.isEmpty()) {
            Intent i = new Intent(this, EmptyAppActivity.class);
            i.putExtra("class", "grid");
            i.putExtra("dl_url", helper.getId());
            startActivity(i);
            finish();
            // Returns at once, so nothing below runs on the finishing activity.
            return;
        }

        setTopBarTitle(helper.getName());
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The grid sets no title of its own, so the app name comes back with it.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    setTopBarTitle(helper.getName());
                }
            }
        });

        // Only on a fresh start. After recreation, the fragment manager restores the grid and any
        // open module itself.
        if (savedInstanceState == null) {
            changeDisplayedFragment(new GridViewFragment(), "GRID", false);
            String fromNotificationId = getIntent().getStringExtra("from_notification");
            String fromNotificationType = getIntent().getStringExtra("from_notification_type");
            // A notification that names a module but not its type gets the type from the module
            // list; the last match wins.
            if (!TextUtils.isEmpty(fromNotificationId) && TextUtils.isEmpty(fromNotificationType)) {
                for (int i = 0; i < moduleHelper.size(); i++) {
                    if (moduleHelper.get(i).getId().equals(fromNotificationId)) {
                        fromNotificationType = moduleHelper.get(i).getMod_type();
                    }
                }
            }
            // Without both an id and a type, only the grid is shown.
            if (!TextUtils.isEmpty(fromNotificationId) && !TextUtils.isEmpty(fromNotificationType)) {
                // Opened with a back stack entry, so Back returns to the grid.
                changeFragmentInModule(fromNotificationId, fromNotificationType);
            }
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.application_activity_main;
    }

    @Override
    public void onPostExecute(Response[] responses, int kindOfDownload) {
        // The base class updates helper and the module list first, so the rebuilt grid sees the
        // new data.
        super.onPostExecute(responses, kindOfDownload);
        // The grid builds its tiles only when its view is created, so a shown grid is re-attached.
        Fragment grid = getFragmentManager().findFragmentByTag("GRID");
        if ((kindOfDownload == 343633 || kindOfDownload == 434849) && grid != null && grid.isAdded()) {
            // Detaching and attaching recreates the grid's view, which rebuilds its tiles.
            getFragmentManager().beginTransaction().detach(grid).attach(grid).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getFragmentManager().findFragmentById(R.id.container_main);
        // A module that handles Back itself keeps the press.
        if (shown instanceof MainFragment && ((MainFragment) shown).onBackPressed()) {
            return;
        }
        // A module opened from the grid goes back to the grid; the grid itself leaves the app.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return;
        }
        super.onBackPressed();
    }
}
