/*
 * Points the app at a local HTTP back end, resets its database through the same WebService call
 * the app uses, and waits for asynchronous results in tests. setUp writes the connection settings
 * into the app's OilConfig preferences and reseeds the tables, so tests call it before starting
 * any activity. loggedIn stores a session in Oillogin. await and downloaded drive Robolectric's
 * main looper, so work that background threads post to it is delivered while they poll.
 */
package com.jalrenex.smdoil;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

// The stand-in back end that stubs/start-backend.sh starts: the settings that point the app at it, and test data
final class Backend {

    /**
     * Base URL of the local server; pgConnect.php and Formspdf/ are resolved against it.
     */
    static final String WEB = "http://127.0.0.1:8765/";
    /**
     * Thirteen-digit member number seeded in tblcustomer; tests feed it in through the card
     * reader, the scanner or a result intent.
     */
    static final String MEMBER = "1234567890123";
    /**
     * Stored as dbsauser; typing it as the password on the login screen opens MainConfig, as
     * MainConfigTest shows.
     */
    static final String ADMIN_CODE = "2468";

    /**
     * Connection parameters that WebService.Execute sends with each request. Each call builds a
     * new map, so a caller may change one entry without affecting other calls.
     */
    static HashMap<String, String> config() {
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("DBhostname", "127.0.0.1");
        config.put("DBname", "smdoil");
        config.put("DBusername", "smdoil");
        config.put("DBpassword", "smdoil");
        config.put("DBlicenseno", "FREE");
        return config;
    }

    /**
     * Sends the SQL with the "execute" command and returns the server's text answer, which
     * PointsTest parses as a JSON array of rows.
     */
    static String sql(String sql) throws IOException {
        return new WebService().Execute(WEB + "pgConnect.php", config(), "execute", sql);
    }

    // Saves the settings (prefs OilConfig, with the pairs given), turns Bluetooth on, and fills the tables anew
    static void setUp(String... settings) throws IOException {
        SharedPreferences.Editor editor = prefs("OilConfig").edit()
                .putString("dbhostname", "127.0.0.1").putString("dbname", "smdoil")
                .putString("dbusername", "smdoil").putString("dbpassword", "smdoil")
                .putString("dbwebhosting", WEB + "pgConnect.php").putString("dbwebreport", WEB + "Formspdf/")
                .putString("dbsauser", ADMIN_CODE);
        // settings holds key, value pairs and must have an even count; they are put after the
        // defaults, so setUp("dbwebhosting", x) replaces the default web address with x.
        for (int i = 0; i < settings.length; i += 2) {
            editor.putString(settings[i], settings[i + 1]);
        }
        // commit writes synchronously, so the values are in place before the activity under test
        // reads them.
        editor.commit();
        // With Bluetooth on, MainActivity does not ask to enable it; tests that need it off switch
        // it off after this call.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Deletes, then reinserts, so every test starts with the same three hoses, one staff user
        // and two members, whatever earlier tests wrote.
        sql("delete from tblmemberuseage; delete from tblcustomer; delete from tblhoseno; delete from tblusername;"
                + "insert into tblusername values ('staff', 'secret', 'Staff One', 'N');"
                + "insert into tblhoseno values ('1', '91', 35.50, 'Gasohol 91', 'N'), ('2', 'B5', 30.00, 'Diesel B5', 'N'),"
                + " ('3', 'XX', 20.00, 'Other', 'N');"
                + "insert into tblcustomer values ('" + MEMBER + "', 'Mr', 'Somchai', 'Jaidee'), ('M001', 'Ms', 'Malee', 'Suk');");
    }

    static void loggedIn() {
        prefs("Oillogin").edit().putString("loginstatus", "Y").putString("username", "staff").commit();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // Runs the main looper until the condition holds, for what background threads post to it
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // results posted by other threads are applied.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so the caller gets false when the rounds run out and the condition
        // still does not hold.
        return condition.getAsBoolean();
    }

    // Waits for DownloadFile to save the report image, and tells whether it is the one the back end made
    static boolean downloaded(String image) throws Exception {
        File saved = new File(DownloadFile.gSDCardPath + image);
        // The expected bytes are the back end's own copy of the image, read from a path relative
        // to the working directory.
        byte[] made = Files.readAllBytes(new File("stubs/php/Formspdf/" + image).toPath());
        return await(() -> {
            try {
                return saved.exists() && Arrays.equals(Files.readAllBytes(saved.toPath()), made);
            } catch (IOException e) {
                // A read error counts as not done yet, so polling goes on.
                return false;
            }
        });
    }

    /**
     * Clears a previous download so that downloaded() cannot pass on an old file; File.delete just
     * returns false when there is no file.
     */
    static void delete(String image) {
        new File(DownloadFile.gSDCardPath + image).delete();
    }
}
