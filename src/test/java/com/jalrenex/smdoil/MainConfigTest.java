/*
 * Tests the configuration screen, which the login screen opens when the admin code stored as
 * dbsauser is typed as the password. The @Before method checks that a wrong code starts nothing,
 * opens the screen with the right one, and presets its connection fields to the test back end
 * before its lifecycle runs. dbwebhosting is stored as an address with nothing behind it, so the
 * tests can tell the displayed stored value from the connection the screen uses.
 */
package com.jalrenex.smdoil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainConfigTest {

    /**
     * An address on port 1 that the local back end does not serve; tests only expect to see it
     * echoed on screen.
     */
    static final String NO_SERVICE = "http://127.0.0.1:1/pgConnect.php";

    MainConfig config;

    @Before
    public void openWithTheAdminCode() throws Exception {
        // Stores NO_SERVICE as the web address and dbcheckid as Y, values the screen must display.
        Backend.setUp("dbwebhosting", NO_SERVICE, "dbcheckid", "Y");
        MainActivity login = MainActivityTest.start();
        login.PassWord.setText("1357");
        login.findViewById(R.id.LayoutTop).performClick();
        // A wrong code on the LayoutTop tap starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
        login.PassWord.setText(Backend.ADMIN_CODE);
        login.findViewById(R.id.LayoutTop).performClick();
        // The right code finishes the login screen, which has started MainConfig.
        assertTrue(login.isFinishing());

        ActivityController<MainConfig> controller = Robolectric.buildActivity(MainConfig.class, shadowOf(login).getNextStartedActivity());
        config = controller.get();
        // Set before controller.setup() runs the lifecycle, so they are already in place when the
        // screen is created.
        config.webconfig = Backend.WEB + "pgConnect.php";
        config.hostconfig = "127.0.0.1";
        config.dbconfig = "smdoil";
        config.userconfig = "smdoil";
        config.passwordconfig = "smdoil";
        controller.setup();
    }

    @Test
    public void savesTheSettingsThatMainActivityStartsWith() {
        // The form shows the stored values, including the check box set from dbcheckid Y.
        assertEquals(NO_SERVICE, config.WebApp.getText().toString());
        assertEquals(Backend.ADMIN_CODE, config.saUser.getText().toString());
        assertTrue(config.cankeyid.isChecked());
        config.WebApp.setText(Backend.WEB + "pgConnect.php");
        config.cankeyid.setChecked(false);
        // Saving writes to OilConfig; the new web address is where the next MainActivity loads its
        // hoses from.
        config.findViewById(R.id.cmd_save).performClick();
        assertTrue(ShadowToast.showedToast(" จัดเก็บเป็นที่เรียบร้อย ..."));
        assertEquals("N", Backend.prefs("OilConfig").getString("dbcheckid", ""));

        Backend.loggedIn();
        ListView hoses = MainActivityTest.start().findViewById(R.id.Listitems);
        assertEquals(3, hoses.getAdapter().getCount());
    }

    @Test
    public void reloadIsRefusedByTheLicenceServerBackIsRefusedExitCloses() {
        config.dbLincense.setText("ANY-LICENCE");
        config.findViewById(R.id.cmd_reload).performClick();
        assertTrue(ShadowToast.showedToast("    ไม่พบสิทธิ์การใช้งานนี้    "));
        // A refused licence leaves the stored web address unchanged.
        assertEquals(NO_SERVICE, config.WebApp.getText().toString());

        // Back only shows a toast; the exit button is what closes the screen.
        config.onBackPressed();
        assertTrue(ShadowToast.showedToast(" คุณไม่สามารถออกจากระบบ จากปุ่มนี้ "));
        assertFalse(config.isFinishing());
        config.findViewById(R.id.cmd_exit).performClick();
        assertTrue(config.isFinishing());
    }
}
