// Stand-in for the Bluetooth slip printer's driver (a device that no registry serves): it keeps
// the connection state, reports it to the handler as PrinterActivity.BluetoothHandler reads it
// (bundle "flag" 32, "state" 34 connecting, 17 connected, 16 not connected) and logs the size
// of each image it is given to print.
package com.mocoo.hang.rtprinter.driver;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class HsBluetoothPrintDriver {

    private static final String TAG = "HsBluetoothPrintDriver";
    private static HsBluetoothPrintDriver instance;
    private Handler handler;
    private BluetoothDevice device;

    public static synchronized HsBluetoothPrintDriver getInstance() {
        if (instance == null) {
            instance = new HsBluetoothPrintDriver();
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        device = null;
    }

    public void connect(BluetoothDevice device) {
        setState(34);
        this.device = device;
        setState(17);
    }

    public void stop() {
        device = null;
        setState(16);
    }

    public boolean IsNoConnection() {
        return device == null;
    }

    public void Begin() {
        Log.i(TAG, "Begin " + device.getAddress());
    }

    public void printImage(Bitmap bitmap) {
        Log.i(TAG, "printImage " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private void setState(int state) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("flag", 32);
        b.putInt("state", state);
        msg.setData(b);
        handler.sendMessage(msg);
    }
}
