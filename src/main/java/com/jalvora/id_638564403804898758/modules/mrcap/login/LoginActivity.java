package com.jalvora.id_638564403804898758.modules.mrcap.login;

import android.os.Bundle;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainActivityApplication;

/**
 * Hosts the Mr CAP login flow: the info screen, the customer confirmation and the welcome screen,
 * whose button then opens the grid menu.
 */
public class LoginActivity extends MainActivityApplication {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar((android.support.v7.widget.Toolbar) findViewById(R.id.toolbar));
        onTopBarTitleChanged(helper.getName());
        // Only on a fresh start. After recreation the fragment manager restores the screen that
        // was shown, and adding the info screen again would stack a second one.
        if (savedInstanceState == null) {
            changeFragmentInModule(MMrCapInfoStart.newInstance(), "mrcap_login", false);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.application_activity_main;
    }
}
