/*
 * Scans a barcode with ZBar and returns its contents to the caller in the memberno extra. onCreate
 * asks for camera permission when missing but builds the scanner view either way; onResume
 * registers this activity as the result handler and starts the camera, and onPause stops it.
 */
package com.jalrenex.smdoil;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScanActivity extends Activity implements ZBarScannerView.ResultHandler{

    private ZBarScannerView mScannerView;

    public void onCreate(Bundle state) {
        super.onCreate(state);

        if (!checkPermission()) {
            requestPermission();
        }

        mScannerView = new ZBarScannerView(this); // Programmatically initialize the scanner view
        setContentView(mScannerView); // Set the scanner view as the content view
    }

    /**
     * Code sent with the camera permission request.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    private boolean checkPermission() {
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
    }

    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    public void handleResult(Result rawResult) {
        Intent intent = getIntent();
        // The launching intent is reused as the result, so any extras it already carries go back
        // too; onBackPressed then closes the screen.
        intent.putExtra("memberno", rawResult.getContents());
        setResult(RESULT_OK, intent);
        onBackPressed();
    }
}
