/*
 * Robolectric tests of module "117" of the sample app, which shows MMrCapNotRegistered, a register
 * screen or the MMRCapSays offers depending on the "MRCAP_registered" preference.
 * registerFromTheOffersModule walks from the not-registered screen to the register screen and
 * types an account. The tests then check the welcome, the toast for an unknown account, screens
 * rebuilt after rotation and the sort order of offer items. The preference is read and written
 * through prefs.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.login;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.jalvora.id_638564403804898758.AppTestSupport;
import com.jalvora.id_638564403804898758.ApplicationLoaderTest;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_638564403804898758.modules.MapTestSupport;
import com.jalvora.id_638564403804898758.modules.ModuleTestSupport;
import com.jalvora.id_638564403804898758.modules.mrcap.says.MMRCapSays;
import com.jalvora.id_638564403804898758.modules.mrcap.says.MMrCapSaysListItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MrCapOffersTest {

    @Test
    public void aKnownCustomerIsWelcomedByNameAndThenSeesTheOffers() throws Exception {
        MainViewAppSlidingMenu host = registerFromTheOffersModule("1001");
        ModuleTestSupport.shown(host, "117", WelcomeFragment.class);
        // A known account, here 1001, sets MRCAP_registered to true.
        assertTrue(registered());
        AppTestSupport.waitFor("the greeting", () -> MapTestSupport.findText(host.getWindow().getDecorView(), host.getString(R.string.mrcap_welcome_name, "Anna Andersson")) != null);
        MapTestSupport.tapText(host, host.getString(R.string.mrcap_to_menu).toUpperCase());
        MMRCapSays offers = ModuleTestSupport.shown(host, "117", MMRCapSays.class);
        AppTestSupport.waitFor("the offers", () -> AppTestSupport.screenText(offers.getView()).contains("20% off wiper blades"));
    }

    @Test
    public void anUnknownCustomerIsToldSoAndStaysUnregistered() throws Exception {
        // Account 999 is not found: the toast must show the not-found string, the preference stays
        // false and tag 117 still holds the register screen.
        MainViewAppSlidingMenu host = registerFromTheOffersModule("999");
        String notFound = host.getString(R.string.mrcap_could_not_find_customer);
        AppTestSupport.waitFor("the toast", () -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(registered());
        assertTrue(host.getFragmentManager().findFragmentByTag("117") instanceof MMrCapRegister);
    }

    @Test
    public void aRegisteredCustomerGoesStraightToTheOffers() throws Exception {
        // Written before the app loads, so opening 117 goes straight to the offers.
        prefs().edit().putBoolean("MRCAP_registered", true).apply();
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        MMRCapSays offers = ModuleTestSupport.open(host, "117", MMRCapSays.class);
        AppTestSupport.waitFor("the offers", () -> AppTestSupport.screenText(offers.getView()).contains("20% off wiper blades"));
    }

    @Test
    public void afterARotationTheNotRegisteredScreenIsBuiltWithTheNewActivity() throws Exception {
        ApplicationLoaderTest.freshWorker();
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        ModuleTestSupport.open(host, "117", MMrCapNotRegistered.class);
        MMrCapNotRegistered notRegistered = MapTestSupport.rotate(host, "117", MMrCapNotRegistered.class);
        // The tap goes to the rotated fragment's activity, the one now on screen.
        MapTestSupport.tapText(notRegistered.getActivity(), "Jag är kund");
        ModuleTestSupport.shown(notRegistered.getActivity(), "117", MMrCapRegister.class);
    }

    @Test
    public void afterARotationTheOffersAreShownInViewsOfTheNewActivity() throws Exception {
        ApplicationLoaderTest.freshWorker();
        prefs().edit().putBoolean("MRCAP_registered", true).apply();
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        ModuleTestSupport.open(host, "117", MMRCapSays.class);
        MMRCapSays offers = MapTestSupport.rotate(host, "117", MMRCapSays.class);
        AppTestSupport.waitFor("the offers", () -> AppTestSupport.screenText(offers.getView()).contains("20% off wiper blades"));
    }

    @Test
    public void offersSortNewestFirstAndAnUndatedOneLast() {
        MMrCapSaysListItems undated = new MMrCapSaysListItems();
        MMrCapSaysListItems dated = new MMrCapSaysListItems();
        // createdAt is set by reflection, and undated keeps what its constructor leaves. Starting
        // from [undated, dated], sorting must give [dated, undated], so an item with a date sorts
        // ahead of one without.
        ReflectionHelpers.setField(dated, "createdAt", new Date());
        List<MMrCapSaysListItems> offers = new ArrayList<>(Arrays.asList(undated, dated));
        Collections.sort(offers);
        assertEquals(Arrays.asList(dated, undated), offers);
    }

    private static MainViewAppSlidingMenu registerFromTheOffersModule(String account) throws Exception {
        MainViewAppSlidingMenu host = ModuleTestSupport.loadSampleApp();
        ModuleTestSupport.open(host, "117", MMrCapNotRegistered.class);
        MapTestSupport.tapText(host, "Jag är kund");
        MMrCapRegister register = ModuleTestSupport.shown(host, "117", MMrCapRegister.class);
        enterAccount(host, register, account);
        return host;
    }

    /** Types the account number and taps OK. */
    static void enterAccount(Activity host, MMrCapRegister screen, String account) {
        EditText field = MapTestSupport.find(screen.getView(), EditText.class, null);
        field.setText(account);
        // OK is upper-cased before matching, as for every button label these tests tap.
        MapTestSupport.tapText(host, host.getString(R.string.ok).toUpperCase());
    }

    private static boolean registered() {
        // Gives false when the key was never written, so a fresh app counts as unregistered.
        return prefs().getBoolean("MRCAP_registered", false);
    }

    private static android.content.SharedPreferences prefs() {
        // These must be the preferences the app consults, since writing the key here changes which
        // screen 117 opens.
        return RuntimeEnvironment.getApplication().getSharedPreferences(ModuleTestSupport.APP_ID, Context.MODE_PRIVATE);
    }
}
