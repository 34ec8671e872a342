/*
 * Robolectric tests of MainActivity's login screen, hose list, member lookup by Bluetooth card
 * reader and by scanner, and logout and exit, run against the data Backend seeds. Tests call
 * Backend.setUp when they need data, and Backend.loggedIn when the activity should open on the
 * hose list. start and member are reused by MainConfigTest and PointsTest.
 */
package com.jalrenex.smdoil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import me.dm7.barcodescanner.zbar.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start and resume, so the activity has read its preferences and picked
     * its layout before the test looks at views.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Text of the member-name field; empty when no member is selected.
     */
    static String member(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.arname)).getText().toString();
    }

    /**
     * Clicks one button of the latest AlertDialog, then idles the main looper so the work the
     * click posts runs before any assertion.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnTheLoginScreenWithNothingSaved() {
        MainActivity activity = start();
        // With no saved login the login layout is shown and the hose list is absent.
        assertNotNull(activity.findViewById(R.id.LayoutTop));
        assertNull(activity.findViewById(R.id.Listitems));
        activity.findViewById(R.id.cmd_iexit).performClick();
        assertTrue(activity.isFinishing());

        // A second instance checks that Back on the login screen also finishes it.
        MainActivity back = start();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void logsInAndRefusesAWrongPassword() throws Exception {
        Backend.setUp();
        MainActivity activity = start();
        activity.UserName.setText("staff");
        activity.PassWord.setText("wrong");
        activity.findViewById(R.id.cmd_isave).performClick();
        // The toast text must match exactly, including its leading and trailing spaces.
        assertTrue(ShadowToast.showedToast("  รหัสผู้ใช้งาน หรือ รหัสผ่านไม่ถูกต้อง  "));
        assertNull(activity.findViewById(R.id.Listitems));

        activity.findViewById(R.id.cmd_iclear).performClick();
        assertEquals("", activity.UserName.getText().toString());
        activity.UserName.setText("staff");
        activity.PassWord.setText("secret");
        activity.findViewById(R.id.cmd_isave).performClick();
        // A correct login swaps in the hose list and saves the status and the full name from
        // tblusername in Oillogin.
        assertNotNull(activity.findViewById(R.id.Listitems));
        assertEquals("Y", Backend.prefs("Oillogin").getString("loginstatus", ""));
        assertEquals("Staff One", Backend.prefs("Oillogin").getString("fullname", ""));

        // A new activity reads the saved status and opens on the hose list.
        assertNotNull(start().findViewById(R.id.Listitems));
    }

    @Test
    public void listsTheHosesWithTheirIcons() throws Exception {
        Backend.setUp();
        Backend.loggedIn();
        ListView hoses = start().findViewById(R.id.Listitems);
        // Three rows for the three hoses setUp inserts, in hose-number order.
        assertEquals(3, hoses.getAdapter().getCount());
        // Expected icon for each row, matching the fuel codes 91, B5 and XX seeded in tblhoseno.
        int[] icons = {R.drawable.e91, R.drawable.eb5, R.drawable.elpg2};
        for (int i = 0; i < 3; i++) {
            View row = hoses.getAdapter().getView(i, null, hoses);
            assertEquals(String.valueOf(i + 1), ((TextView) row.findViewById(R.id.hoseno)).getText().toString());
            ImageView icon = row.findViewById(R.id.imageViews);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The seeded price 35.50 is shown with two decimals.
        assertEquals("35.50", ((TextView) hoses.getAdapter().getView(0, null, hoses).findViewById(R.id.unitprice)).getText().toString());
    }

    @Test
    public void readsTheMemberCardFromTheBluetoothReader() throws Exception {
        // dbbluetoothno names the card reader's address; the same address is paired further down.
        Backend.setUp("dbbluetoothno", "00:11:22:33:44:55");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Off and with nothing paired, so on create the activity must ask for Bluetooth to be
        // enabled and cannot connect yet.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertFalse(activity.deviceConnected);

        // once it is on, Bluetooth lists the paired reader
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        // Delivering RESULT_OK for the enable request makes the activity find the reader that is
        // now paired and connect to it.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Bytes written to this feeder are what the activity's reader thread receives from the
        // socket.
        OutputStream card = shadowOf(socket).getInputStreamFeeder();
        try {
            assertTrue(activity.deviceConnected);
            // A frame of "ID:", the code and "#"; before login the code is still stored in
            // gcustomercode, though no name is looked up yet.
            card.write("ID:M001#".getBytes("UTF-8"));
            assertTrue(Backend.await(() -> activity.gcustomercode.equals("M001")));
            activity.UserName.setText("staff");
            activity.PassWord.setText("secret");
            activity.findViewById(R.id.cmd_isave).performClick();

            // After login the same frame looks up the member and shows the title and names.
            card.write("ID:M001#".getBytes("UTF-8"));
            assertTrue(Backend.await(() -> member(activity).equals("Ms Malee Suk")));
            // A bare member number ended by CR LF is accepted as well.
            card.write((Backend.MEMBER + "\r\n").getBytes("UTF-8"));
            assertTrue(Backend.await(() -> member(activity).equals("Mr Somchai Jaidee")));
            assertEquals(Backend.MEMBER, activity.gcustomercode);

            // An unknown code gives a toast and clears both the shown name and garname.
            card.write("ID:0000#".getBytes("UTF-8"));
            assertTrue(Backend.await(() -> ShadowToast.showedToast("ไม่พบเลขที่สมาชิก ...")));
            assertEquals("", member(activity));
            assertEquals("", activity.garname);
        } finally {
            // In finally so that the reader is stopped even when an assertion above fails.
            controller.destroy();
        }
        // Destroying the activity must both close the reader socket and set stopThread.
        assertFalse(socket.isConnected());
        assertTrue(activity.stopThread);
    }

    @Test
    public void takesTheMemberFromTheScanner() throws Exception {
        // With dbcheckid Y the scan icon is visible on the main screen.
        Backend.setUp("dbcheckid", "Y");
        Backend.loggedIn();
        MainActivity activity = start();
        View scan = activity.findViewById(R.id.imagecustomer);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scan icon starts ScanActivity for a result.
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());

        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        Result result = new Result();
        result.setContents(Backend.MEMBER);
        scanner.handleResult(result);
        assertTrue(scanner.isFinishing());
        // Passes ScanActivity's result code and intent back to MainActivity the way the system
        // would.
        shadowOf(activity).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("Mr Somchai Jaidee", member(activity));

        // Back with a member shown clears the member instead of leaving the screen.
        activity.onBackPressed();
        assertEquals("", member(activity));
        assertEquals("", activity.gcustomercode);
    }

    @Test
    public void logsOutAndExitsAfterConfirming() throws Exception {
        Backend.setUp();
        Backend.loggedIn();
        MainActivity activity = start();
        // cmd_off asks first: No keeps the activity; Yes finishes it and sets loginstatus to N.
        activity.findViewById(R.id.cmd_off).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.cmd_off).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("N", Backend.prefs("Oillogin").getString("loginstatus", ""));

        Backend.loggedIn();
        MainActivity again = start();
        // cmd_exit also confirms and finishes, but keeps loginstatus Y.
        again.findViewById(R.id.cmd_exit).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        assertEquals("Y", Backend.prefs("Oillogin").getString("loginstatus", ""));
    }

    @Test
    public void layoutActivitiesOpenTheirLayouts() {
        // Finding a view from each layout shows that each activity set the right layout.
        assertNotNull(Robolectric.buildActivity(Mainaddpoint.class).setup().get().findViewById(R.id.NumberText));
        assertNotNull(Robolectric.buildActivity(Mainpointuse.class).setup().get().findViewById(R.id.pointList));
        assertNotNull(Robolectric.buildActivity(Mainusepoint.class).setup().get().findViewById(R.id.Issueno));
        assertNotNull(Robolectric.buildActivity(Mainpiontlist.class).setup().get().findViewById(R.id.cmd_eOK));
        assertNotNull(Robolectric.buildActivity(listoil.class).setup().get().findViewById(R.id.imageViews));
    }
}
