/*
 * Robolectric tests of LoginActivity's flow, whose screens all appear under the fragment tag
 * "mrcap_login": an info screen, the customer-number screen, a welcome and then the grid menu. The
 * account is typed through MrCapOffersTest.enterAccount, which takes an MMrCapRegister, so
 * MMrCAPConfirmCustomer is one. A second test rotates the activity on the info screen and checks
 * that the recreated screen still leads on.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.login;

import android.content.Intent;

import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.ApplicationLoaderTest;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppGridMenu;
import com.jalvora.id_638564403804898758.modules.MapTestSupport;
import com.jalvora.id_638564403804898758.modules.ModuleTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void infoThenCustomerNumberThenWelcomeThenTheGridMenu() throws Exception {
        ModuleTestSupport.loadSampleApp();
        // setup drives the activity through create, start and resume, so its first fragment is in
        // place before shown checks it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ModuleTestSupport.shown(login, "mrcap_login", MMrCapInfoStart.class);
        // The label is upper-cased before matching, as for every button label these tests tap.
        MapTestSupport.tapText(login, login.getString(R.string.mrcap_info_continue).toUpperCase());

        MMrCAPConfirmCustomer confirm = ModuleTestSupport.shown(login, "mrcap_login", MMrCAPConfirmCustomer.class);
        // Account 20345 is expected to be greeted as "Sara Nilsson" on the welcome screen.
        MrCapOffersTest.enterAccount(login, confirm, "20345");
        ModuleTestSupport.shown(login, "mrcap_login", WelcomeFragment.class);
        assertTrue(MapTestSupport.findText(login.getWindow().getDecorView(), login.getString(R.string.mrcap_welcome_name, "Sara Nilsson")) != null);

        MapTestSupport.tapText(login, login.getString(R.string.mrcap_to_menu).toUpperCase());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // assertEquals on the flags demands exactly these two: the grid menu starts in a new task
        // and the task holding the login is cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        MainViewAppGridMenu grid = AppTestSupport.nextActivity(MainViewAppGridMenu.class);
        AppTestSupport.waitFor("the grid's tiles", () -> AppTestSupport.screenText(grid.getWindow().getDecorView()).contains("Directions"));
    }

    @Test
    public void afterARotationTheInfoScreenIsBuiltWithTheNewActivity() throws Exception {
        ModuleTestSupport.loadSampleApp();
        ApplicationLoaderTest.freshWorker();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ModuleTestSupport.shown(login, "mrcap_login", MMrCapInfoStart.class);
        // rotate hands back the fragment of the recreated activity, so the tap goes to
        // info.getActivity() rather than to the old login.
        MMrCapInfoStart info = MapTestSupport.rotate(login, "mrcap_login", MMrCapInfoStart.class);
        MapTestSupport.tapText(info.getActivity(), login.getString(R.string.mrcap_info_continue).toUpperCase());
        ModuleTestSupport.shown(info.getActivity(), "mrcap_login", MMrCAPConfirmCustomer.class);
    }
}
