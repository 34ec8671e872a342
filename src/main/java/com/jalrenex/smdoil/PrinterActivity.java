/*
 * Shows a report page in a WebView and prints a stored image of that report on a Bluetooth printer
 * through the shared HsBluetoothPrintDriver. onCreate reads the report name from the launching
 * intent and builds the UI, and onStart makes sure Bluetooth is on and the driver exists. The
 * connect button opens DeviceListActivity, and onActivityResult connects to the picked device. The
 * driver reports state changes to BluetoothHandler, which updates the status label through static
 * fields that the static printImage methods also use. Each accepted print raises a counter that
 * the exit button hands back to the caller as the printno extra.
 */
package com.jalrenex.smdoil;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mocoo.hang.rtprinter.driver.HsBluetoothPrintDriver;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

// BluetoothPrinterActivity -> คลาสจัดรูป และส่งข้อมูลไปที่เครื่องพิมพ์
public class PrinterActivity extends AppCompatActivity {

	private static final String TAG = "BloothPrinterActivity";
	
	/**
	 * Application context kept statically so the static handler and the click listeners can show
	 * toasts.
	 */
	private static Context CONTEXT;

	/**
	 * Request codes that let onActivityResult tell the device-list result from the
	 * enable-Bluetooth result.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Driver shared across activity instances; it stays null until initializeBluetoothDevice runs,
	 * and printImage returns false while it is null or has no connection.
	 */
	public static HsBluetoothPrintDriver BLUETOOTH_PRINTER = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private static BluetoothDevice device;
	/**
	 * Views are held in static fields so the static BluetoothHandler can update the label without
	 * going through the activity.
	 */
	private static Button mBtnConnetBluetoothDevice = null;
	private static Button mBtnPrint = null;
    private static Button mbtn_exit = null;
	private static Button mbtn_rerun = null;
	private static TextView txtPrinterStatus = null;
	/**
	 * Set to true by BluetoothHandler when the driver reports the connected state.
	 */
	public static boolean isPrinterConnected = false;
	private AlertDialog.Builder alertDlgBuilder;
    public SharedPreferences shareConfig;
	public SharedPreferences sharedLogin;
	/**
	 * Directory prefix of the report image; printing reads gSDCardPath + mreportname.
	 */
	public String gSDCardPath = DownloadFile.gSDCardPath;
	private String mreportname = "";
	/**
	 * Base URL from OilConfig; the page shown and re-run is gWebReport + mreportname.
	 */
	private String gWebReport = "";
	/**
	 * Number of print requests the driver accepted, returned as a string extra on exit.
	 */
	private int printno = 0;

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "+++ ON CREATE +++");
        shareConfig = getSharedPreferences("OilConfig", MODE_PRIVATE);
        setContentView(R.layout.activity_printer);

		// permitAll lifts StrictMode thread checks, so disk and network calls on the main thread,
		// such as the file read in printImage, are not flagged.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// On Android 6 and later both storage permissions are asked for at runtime whenever either
		// one is missing.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

		    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		            != PackageManager.PERMISSION_GRANTED
		            || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
		            != PackageManager.PERMISSION_GRANTED) {
		        ActivityCompat.requestPermissions
		                (this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
		    }
		}

		Intent intent = getIntent();
		// The launching intent must carry a reportname extra; if it is absent getStringExtra
		// returns null and toString throws.
		mreportname = intent.getStringExtra("reportname").toString();

		CONTEXT = getApplicationContext();
		alertDlgBuilder = new AlertDialog.Builder(this);
		gWebReport = shareConfig.getString("dbwebreport", "http://reports.example/Formspdf/");
		// getDefaultAdapter returns null on devices without Bluetooth, which onStart and the
		// connect button check before using the adapter.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// InitUIControl reads gWebReport, mreportname and mBluetoothAdapter, so it runs after they
		// are set.
		InitUIControl();
	}

	private void InitUIControl() {
		// Buttons
		txtPrinterStatus = findViewById(R.id.txtPrinerStatus);

		mBtnConnetBluetoothDevice = findViewById(R.id.btn_connect_bluetooth_device); // เชื่อมต่อเครื่องพิมพ์
		mBtnConnetBluetoothDevice
				.setOnClickListener(mBtnConnetBluetoothDeviceOnClickListener);

		mBtnPrint = findViewById(R.id.btn_print);
		mBtnPrint.setOnClickListener(mBtnPrintOnClickListener);

        mbtn_exit = findViewById(R.id.btn_exit);
        mbtn_exit.setOnClickListener(mBtnExitOnClickListener);

        mbtn_rerun = findViewById(R.id.btn_rerun);
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Starts the page at 45 percent zoom; the built-in zoom controls let the user enlarge it.
        webView.setInitialScale(45);
        webView.loadUrl(gWebReport + mreportname);

		mbtn_rerun.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Re-run passes the report URL and its file name to DownloadFile, then reloads the
				// same URL in the WebView.
				new DownloadFile().execute(gWebReport + mreportname, mreportname);
                webView.loadUrl(gWebReport + mreportname);
			}});

		// With no adapter the user only gets a toast; otherwise the label starts with the
		// title_connected_to text, which onStart and BluetoothHandler overwrite as the driver
		// state changes.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "กรุณาเชื่อมต่อเครื่องพิมพ์...", Toast.LENGTH_LONG).show();
		} else {
			txtPrinterStatus.setText(R.string.title_connected_to);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Devices without Bluetooth skip all setup, so BLUETOOTH_PRINTER can stay null and the
		// print button then shows its connect-printer toast.
		if (mBluetoothAdapter == null) {
			return;
		}
		// If Bluetooth is not on, request that it be enabled.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The answer arrives in onActivityResult under REQUEST_ENABLE_BT, which creates the
			// driver or closes the activity.
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the session
		} else if (BLUETOOTH_PRINTER == null) {
			// Bluetooth is on but no driver exists yet, so it is created and wired to the handler.
			initializeBluetoothDevice();
		} else {
			// With a driver already present the label is refreshed, taking the name from the
			// static device set when a device was picked.
			if (BLUETOOTH_PRINTER.IsNoConnection()) {
				txtPrinterStatus.setText("");
			} else {
				txtPrinterStatus.setText(R.string.title_connected_to);
				txtPrinterStatus.append(device.getName());
			}
		}
	}

	private void initializeBluetoothDevice() {
		// Initialize the BluetoothDevice to perform bluetooth connections
		Log.d(TAG, "setupChat()");
		// getInstance yields the shared driver, and setHandler routes its state messages to a new
		// BluetoothHandler that holds this activity weakly.
		BLUETOOTH_PRINTER = HsBluetoothPrintDriver.getInstance();
		BLUETOOTH_PRINTER.setHandler(new BluetoothHandler(this));
	}

    View.OnClickListener mBtnPrintOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // printImage returns false when no driver is connected, the file cannot be opened or
            // it does not decode to a bitmap; all three cases show the same toast.
            if (PrinterActivity.printImage(gSDCardPath + mreportname)) {
                printno = printno + 1;
            }
            else {
                Toast.makeText(CONTEXT, " กรุณา เชื่อมเครื่องพิมพ์ ...", Toast.LENGTH_SHORT).show();
            }
        }
    };

	View.OnClickListener mBtnExitOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent data = new Intent();
			// The count goes back as a String, e.g. 3 accepted prints give "3".
			data.putExtra("printno", intToString(printno));
			setResult(RESULT_OK, data);
			finish();
		}
	};
	
	View.OnClickListener mBtnConnetBluetoothDeviceOnClickListener = new View.OnClickListener() {
		// Replaced each time the device list is opened.
		Intent serverIntent = null;

		@Override
		public void onClick(View arg0) {
			if (mBluetoothAdapter == null) {
				Toast.makeText(CONTEXT, "กรุณาเชื่อมต่อเครื่องพิมพ์...", Toast.LENGTH_LONG).show();
			} else if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				// Not connected: open the device list at once. Connected: ask first, since
				// choosing a new device stops the current connection.
				if (BLUETOOTH_PRINTER.IsNoConnection()) {
					serverIntent = new Intent(PrinterActivity.this,
							DeviceListActivity.class);
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				} else {
					// The one builder gets its title, message and both buttons set again on every
					// click before it is shown.
					alertDlgBuilder.setTitle(getResources().getString(R.string.alert_title));
					alertDlgBuilder.setMessage(getResources().getString(R.string.alert_message));
					alertDlgBuilder.setNegativeButton(getResources().getString(R.string.alert_btn_negative),
							new DialogInterface.OnClickListener() {
								// The negative choice does nothing and keeps the current
								// connection.
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							});

					alertDlgBuilder.setPositiveButton(getResources().getString(R.string.alert_btn_positive),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// The current connection is stopped before the device list
									// opens, so a new pick starts from a stopped driver.
									BLUETOOTH_PRINTER.stop();
									serverIntent = new Intent(
											PrinterActivity.this,
											DeviceListActivity.class);
									startActivityForResult(
											serverIntent,
											REQUEST_CONNECT_DEVICE);
								}
							});
					alertDlgBuilder.show();
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// The picked device's MAC address comes back in EXTRA_DEVICE_ADDRESS and is kept in
			// the static device field so onStart and the handler can show its name; the driver is
			// then started and asked to connect, with progress reported to BluetoothHandler.
			if (resultCode == RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BluetoothDevice object
				device = mBluetoothAdapter.getRemoteDevice(address);
				// Attempt to connect to the device
				BLUETOOTH_PRINTER.start();
				BLUETOOTH_PRINTER.connect(device);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == RESULT_OK) {
				// Bluetooth is now enabled, so set up the printer driver
				initializeBluetoothDevice();

			} else {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				// Without Bluetooth the screen cannot print, so the activity closes after showing
				// the reason.
				txtPrinterStatus.setText(R.string.bt_not_enabled_leaving);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static driver outlives this activity; it is stopped here only when it reports no
		// connection, so a live connection is left to the next instance.
		if (BLUETOOTH_PRINTER != null && BLUETOOTH_PRINTER.IsNoConnection()) {
			BLUETOOTH_PRINTER.stop();
		}
	}

	/**
	 * Reads an int "flag" from each message's Bundle and, for flag 32, an int "state"; values not
	 * listed fall through without effect.
	 */
	static class BluetoothHandler extends Handler {

		private final WeakReference<PrinterActivity> myWeakReference;

		BluetoothHandler(PrinterActivity activity) {
			myWeakReference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference only gates the work: once the activity is gone, messages are
			// dropped, and the UI is reached through the static fields.
			PrinterActivity bluetoothPrinterActivity = myWeakReference.get();
			if (bluetoothPrinterActivity != null) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				switch (b.getInt("flag")) {
				case 32:
					int state = b.getInt("state");
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + state);
					switch (state) {
					// This state shows the device name, sets isPrinterConnected and shows a
					// success toast.
					case 17:
						txtPrinterStatus.setText("");
						txtPrinterStatus.append(device.getName());
						isPrinterConnected = true;
						Toast.makeText(CONTEXT, "Connection successful.",
								Toast.LENGTH_SHORT).show();
						break;
					case 34:
						txtPrinterStatus.setText(R.string.title_connecting);
						break;
					case 16:
						txtPrinterStatus.setText(R.string.no_printer_connected);
						break;
					}
					break;
				// Flag 33 shows a printer-problem toast and clears the label.
				case 33:
					Toast.makeText(CONTEXT, "มีปัญหา เครื่องพิมพ์ ...",
							Toast.LENGTH_SHORT).show();
					txtPrinterStatus.setText("");
					break;
				case 34:
					txtPrinterStatus.setText(R.string.title_connecting);
					break;
				default:
					break;
				}
			}
		}
	}

	public static boolean printImage(Bitmap bmp) {
		// Begin is sent before every image; without a connected driver nothing is sent and false
		// comes back.
		if (BLUETOOTH_PRINTER == null || BLUETOOTH_PRINTER.IsNoConnection()) {
			return false;
		}
		BLUETOOTH_PRINTER.Begin();
		BLUETOOTH_PRINTER.printImage(bmp);
		return true;
	}

	public static boolean printImage(String filename) {
		if (BLUETOOTH_PRINTER == null || BLUETOOTH_PRINTER.IsNoConnection()) {
			return false;
		}

        FileInputStream in;
        try {
            in = new FileInputStream(filename);

        } catch (IOException e) {
            // A missing or unreadable file ends the print with false.
            return false;
        }

        BufferedInputStream buf = new BufferedInputStream(in);
        Bitmap bitmap = BitmapFactory.decodeStream(buf);
        try {
            // The stream is closed once decoding is done; a close error is only logged and
            // printing goes on.
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // decodeStream returns null for data that is not an image, which also gives false.
        if (bitmap == null) {
            return false;
        }
        BLUETOOTH_PRINTER.Begin();
        BLUETOOTH_PRINTER.printImage(bitmap);
        return true;
	}

	// Formats a whole number without grouping separators
	public String intToString (int amt){
		// The trailing 0 keeps at least one digit, so 0 gives "0" and 1234 gives "1234".
		return new DecimalFormat("####0").format(amt);
	}

	@Override
	public void onBackPressed() {
		// Back closes without calling setResult, so the caller receives no printno extra.
		finish();
	}
}
