/*
 * Tests the member points flow end to end: a member is shown on MainActivity, a sale is keyed in
 * on a hose, points are listed or redeemed by receipt, and each action opens PrinterActivity on a
 * report image that the back end makes and DownloadFile saves. The @Before method seeds the back
 * end, logs in and selects the test member by passing onActivityResult request code 9 with a
 * memberno extra. sale() stores sales through the back end's stored procedure, so redemption tests
 * have data without typing on the keypad. printer() checks both the started activity and the
 * downloaded image.
 */
package com.jalrenex.smdoil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    MainActivity activity;

    @Before
    public void memberShown() throws Exception {
        Backend.setUp();
        Backend.loggedIn();
        activity = MainActivityTest.start();
        activity.onActivityResult(9, Activity.RESULT_OK, new Intent().putExtra("memberno", Backend.MEMBER));
        assertEquals("Mr Somchai Jaidee", MainActivityTest.member(activity));
    }

    // a sale stored as the app stores it; its receipt number
    static String sale(String member, String hose, int amount) throws Exception {
        // sp_oilpoint returns one row whose single column, named after the function, holds the
        // receipt number.
        return new JSONArray(Backend.sql("select sp_oilpoint('" + member + "', '" + hose + "', " + amount + ", 'staff')"))
                .getJSONObject(0).getString("sp_oilpoint");
    }

    void tapHose(int position) {
        ListView hoses = activity.findViewById(R.id.Listitems);
        // With a null view, performItemClick still fires the list's item listener for that
        // position.
        hoses.performItemClick(null, position, position);
    }

    void press(int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    String typed() {
        return ((TextView) activity.findViewById(R.id.NumberText)).getText().toString();
    }

    // the report that MainActivity opened PrinterActivity on, once DownloadFile has saved the image the back end made
    Intent printer() throws Exception {
        // The next activity started for a result must be PrinterActivity; its reportname extra
        // names the image to wait for.
        Intent printer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PrinterActivity.class.getName(), printer.getComponent().getClassName());
        assertTrue(Backend.downloaded(printer.getStringExtra("reportname")));
        return printer;
    }

    String printed() throws Exception {
        return printer().getStringExtra("reportname");
    }

    @Test
    public void addsPointsForASaleAndPrintsTheSlip() throws Exception {
        // Deleted first so that the check cannot pass on an image left by an earlier run.
        Backend.delete("PrintSlip.png");
        tapHose(0);
        assertEquals("Mr Somchai Jaidee", ((TextView) activity.findViewById(R.id.id_name)).getText().toString());
        // Keys 1, 2, decimal point and 5 type 12.5.
        press(R.id.Key1, R.id.Key2, R.id.Keyshap, R.id.Key5);
        press(R.id.cmdOK);
        assertEquals("PrintSlip.png", printed());
        // Stored as credit -12.50, the typed 12.5 taken as negative, for hose 1 and the logged-in
        // user.
        assertEquals("[{\"memberno\":\"1234567890123\",\"hoseno\":\"1\",\"credit\":\"-12.50\",\"username\":\"staff\"}]",
                Backend.sql("select memberno, hoseno, credit, username from tblmemberuseage"));
        // After the slip the member is cleared for the next customer.
        assertEquals("", MainActivityTest.member(activity));
    }

    @Test
    public void keypadTakesOneDecimalPointAndBacksSpaceOverIt() throws Exception {
        tapHose(1);
        // A second point is ignored: 3 . 0 . 7 gives 3.07.
        press(R.id.Key3, R.id.Keyshap, R.id.Key0, R.id.Keyshap, R.id.Key7);
        assertEquals("3.07", typed());
        // Three backspaces remove 7, 0 and the point, so a point is allowed again: 3.9.
        press(R.id.KeyBK, R.id.KeyBK, R.id.KeyBK, R.id.Keyshap, R.id.Key9);
        assertEquals("3.9", typed());
        // Three more backspaces empty the text, and a value may start with the point: .5.
        press(R.id.KeyBK, R.id.KeyBK, R.id.KeyBK, R.id.Keyshap, R.id.Key5);
        assertEquals(".5", typed());
        // Tapping the number field clears it, so the point alone gives ".".
        press(R.id.NumberText, R.id.Keyshap);
        assertEquals(".", typed());
        // Backspace removes the lone point, and the point key types it again.
        press(R.id.KeyBK, R.id.Keyshap);
        assertEquals(".", typed());
        // cmdexit leaves the keypad and clears the member.
        press(R.id.cmdexit);
        assertEquals("", MainActivityTest.member(activity));
    }

    @Test
    public void refusesAHoseWithoutAMemberAndASaleTheDatabaseRejects() throws Exception {
        // Back clears the member, so a hose tap gives only a toast and no keypad opens.
        activity.onBackPressed();
        tapHose(0);
        assertTrue(ShadowToast.showedToast("กรุณาแตะบัตรก่อน ..."));
        assertNull(activity.findViewById(R.id.NumberText));

        activity.onActivityResult(9, Activity.RESULT_OK, new Intent().putExtra("memberno", Backend.MEMBER));
        // With every hose cancelled the back end refuses the sale, so a failure toast shows and no
        // printer starts.
        Backend.sql("update tblhoseno set cancel = 'Y'");
        tapHose(0);
        press(R.id.Key5, R.id.cmdOK);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ไม่สามารถจัดเก็บได้"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void printsTheMembersPoints() throws Exception {
        // A sale first, so that the member has points on record when the report is asked for.
        sale(Backend.MEMBER, "2", 40);
        Backend.delete("PrintPoint.png");
        activity.findViewById(R.id.imageenq).performClick();
        assertEquals("PrintPoint.png", printed());
    }

    @Test
    public void redeemsPointsFromTheList() throws Exception {
        String receipt = sale(Backend.MEMBER, "1", 100);
        // A sale for the other member, which must not appear, so the list holds exactly one row.
        sale("M001", "1", 50);
        activity.findViewById(R.id.imageused).performClick();
        ListView points = activity.findViewById(R.id.pointList);
        assertEquals(1, points.getAdapter().getCount());
        View row = points.getAdapter().getView(0, null, points);
        assertEquals(receipt, ((TextView) row.findViewById(R.id.receiveno)).getText().toString());
        // The 100 sale is worth 10.00; the same one-tenth gives 8.00 for the 80 sale in
        // redeemsPointsByReceiptNumber.
        assertEquals("10.00", ((TextView) row.findViewById(R.id.pointvalue)).getText().toString());

        Backend.delete("Printusepoint.png");
        // The row's OK button redeems that receipt, sets usedpointyesno Y and usedvalue, then
        // prints.
        row.findViewById(R.id.cmd_eOK).performClick();
        assertEquals("Printusepoint.png", printed());
        assertEquals("[{\"usedpointyesno\":\"Y\",\"usedvalue\":\"10.00\"}]",
                Backend.sql("select usedpointyesno, usedvalue from tblmemberuseage where receiveno = '" + receipt + "'"));

        // Selecting the member again and reopening the list shows no rows, since the redeemed
        // receipt is not listed.
        activity.onActivityResult(9, Activity.RESULT_OK, new Intent().putExtra("memberno", Backend.MEMBER));
        activity.findViewById(R.id.imageused).performClick();
        assertEquals(0, ((ListView) activity.findViewById(R.id.pointList)).getAdapter().getCount());
    }

    @Test
    public void redeemsPointsByReceiptNumber() throws Exception {
        String receipt = sale(Backend.MEMBER, "1", 80);
        // Usepoint opens the redeem-by-receipt form for the member directly.
        activity.Usepoint(Backend.MEMBER);
        assertEquals("Mr Somchai Jaidee", ((TextView) activity.findViewById(R.id.id_pname)).getText().toString());
        View ok = activity.findViewById(R.id.cmd_pOK);
        activity.Issueno.setText("99999999");
        // Enter in Issueno looks up the receipt; an unknown number gives a toast and leaves OK
        // disabled.
        activity.Issueno.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(ShadowToast.showedToast("ไม่พบบัตรแลกแต็ม  ..."));
        assertFalse(ok.isEnabled());

        activity.Issueno.setText(receipt);
        activity.Issueno.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A known receipt fills 80.00 points worth 8.00 and enables OK.
        assertEquals("80.00", activity.point.getText().toString());
        assertEquals("8.00", activity.pointvalues.getText().toString());
        assertTrue(ok.isEnabled());

        // Cancelled rows make the back end refuse the redemption, so no printer starts; setting
        // cancel back to N lets the same click go through.
        Backend.sql("update tblmemberuseage set cancel = 'Y'");
        ok.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ไม่สามารถจัดเก็บได้"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Backend.sql("update tblmemberuseage set cancel = 'N'");
        Backend.delete("Printusepoint.png");
        ok.performClick();
        assertEquals("Printusepoint.png", printed());
        // usedby records the logged-in staff user.
        assertEquals("[{\"usedpointyesno\":\"Y\",\"usedby\":\"staff\"}]", Backend.sql("select usedpointyesno, usedby from tblmemberuseage"));
    }

    @Test
    public void printerScreenShowsTheReportConnectsAPairedPrinterAndPrintsIt() throws Exception {
        sale(Backend.MEMBER, "2", 60);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("66:55:44:33:22:11");
        // The name set here is what the status line must show once this printer is connected.
        shadowOf(device).setName("Slip printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Backend.delete("PrintPoint.png");
        activity.findViewById(R.id.imageenq).performClick();
        PrinterActivity printer = Robolectric.buildActivity(PrinterActivity.class, printer()).setup().get();
        WebView report = printer.findViewById(R.id.webview);
        // The WebView loads the report from the dbwebreport address setUp stored, followed by the
        // report name.
        assertEquals(Backend.WEB + "Formspdf/PrintPoint.png", shadowOf(report).getLastLoadedUrl());
        printer.findViewById(R.id.btn_print).performClick();
        // Printing before a printer is connected only shows a toast.
        assertTrue(ShadowToast.showedToast(" กรุณา เชื่อมเครื่องพิมพ์ ..."));

        printer.findViewById(R.id.btn_connect_bluetooth_device).performClick();
        Intent choose = shadowOf(printer).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, choose).setup().get();
        ListView devices = list.findViewById(R.id.paired_devices);
        // The row view is passed because the click handler casts it to TextView and cuts the
        // address from its text.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        shadowOf(printer).receiveResult(choose, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Idling delivers the driver's state messages, after which the status shows the connected
        // printer's name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Slip printer", ((TextView) printer.findViewById(R.id.txtPrinerStatus)).getText().toString());

        // The expected size is the back end's image; the driver logs the size of each bitmap it is
        // given.
        BufferedImage made = ImageIO.read(new File("stubs/php/Formspdf/PrintPoint.png"));
        printer.findViewById(R.id.btn_print).performClick();
        List<ShadowLog.LogItem> printed = ShadowLog.getLogsForTag("HsBluetoothPrintDriver");
        assertEquals("printImage " + made.getWidth() + "x" + made.getHeight(), printed.get(printed.size() - 1).msg);

        Backend.delete("PrintPoint.png");
        // Rerun downloads the report again; it was deleted just before, so a matching file proves
        // a fresh download.
        printer.findViewById(R.id.btn_rerun).performClick();
        assertTrue(Backend.downloaded("PrintPoint.png"));
        printer.findViewById(R.id.btn_exit).performClick();
        assertTrue(printer.isFinishing());
        // Exit returns a printno extra, "1" in this run.
        assertEquals("1", shadowOf(printer).getResultIntent().getStringExtra("printno"));
    }

    @Test
    public void printerScreenOpensOnADeviceWithoutBluetooth() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The field is static and outlives each test, so it is reset to start this screen without
        // a driver.
        PrinterActivity.BLUETOOTH_PRINTER = null;
        PrinterActivity printer = Robolectric.buildActivity(PrinterActivity.class,
                new Intent().putExtra("reportname", "PrintPoint.png")).setup().get();
        // Without Bluetooth support the screen still opens and asks for a printer; connect and
        // print then do nothing but toast.
        assertTrue(ShadowToast.showedToast("กรุณาเชื่อมต่อเครื่องพิมพ์..."));
        printer.findViewById(R.id.btn_connect_bluetooth_device).performClick();
        printer.findViewById(R.id.btn_print).performClick();
        assertTrue(ShadowToast.showedToast(" กรุณา เชื่อมเครื่องพิมพ์ ..."));
    }
}
