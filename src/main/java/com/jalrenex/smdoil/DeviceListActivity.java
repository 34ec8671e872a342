/*
 * Shows the paired Bluetooth devices as rows of name over address, and returns the tapped row's
 * address to the caller as a result extra. The result is set to cancelled at the start, so leaving
 * without a tap reports RESULT_CANCELED with no address. A tap replaces that result with RESULT_OK
 * and finishes the screen.
 */
package com.jalrenex.smdoil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

// Lists the paired Bluetooth devices; the one chosen goes back to PrinterActivity by its address
public class DeviceListActivity extends AppCompatActivity {

    /**
     * Key under which the chosen address goes into the result Intent; the caller reads the extra
     * by this same name.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set before anything else so that backing out, or finishing without a tap, hands the
        // caller RESULT_CANCELED and no address.
        setResult(RESULT_CANCELED);

        ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            // Each row is the name, a newline, then the address; the click handler depends on the
            // address being the row's last characters.
            pairedDevices.add(device.getName() + "\n" + device.getAddress());
        }

        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevices);
        pairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String info = ((TextView) v).getText().toString();
                Intent intent = new Intent();
                // A Bluetooth address such as 66:55:44:33:22:11 is 17 characters, so the last 17
                // characters of the row text are the address, whatever the name is.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
