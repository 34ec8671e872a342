/*
 * Fetches a URL with OkHttp on a background thread and writes the whole response body to a named
 * file in a fixed download folder. It returns true only when the response succeeded and the file
 * was written. Callers pass the URL first and the file name second.
 */
package com.jalrenex.smdoil;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;

// Downloads a report image in the background to the folder PrinterActivity prints from
public class DownloadFile extends AsyncTask<String, Void, Boolean> {

    public static final String gSDCardPath = "/mnt/sdcard/Download/";

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(params[0]).build()).execute();
            // A non-2xx answer writes nothing, so any earlier file of that name is left as it was.
            if (!response.isSuccessful()) {
                return false;
            }
            // Creates the folder if it is absent; if it already exists, mkdirs just returns false.
            new File(gSDCardPath).mkdirs();
            FileOutputStream out = new FileOutputStream(gSDCardPath + params[1]);
            out.write(response.body().bytes());
            out.close();
            return true;
        } catch (Exception e) {
            Log.e("DownloadFile", "Download " + params[0] + " : " + e.getMessage());
            return false;
        }
    }
}
