/*
 * Posts database connection settings plus a query or a report request as a form to a server URL
 * and returns the response body as text. Both methods read the same five keys from the config map,
 * wait on the call, and keep the last body in the public data field.
 */
package com.jalrenex.smdoil;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;

public class WebService {

    public OkHttpClient client = new OkHttpClient();

    public String data;

    /**
     * sqltype and sqlquery go out as the DBType and DBSql form fields; execute waits for the full
     * response on the calling thread.
     */
    public String Execute(String url, HashMap<String, String> config, String sqltype, String sqlquery) throws IOException {
        String hostname = config.get("DBhostname");
        String dbname = config.get("DBname");
        String dbusername = config.get("DBusername");
        String dbpassword = config.get("DBpassword");
        String dblicense = config.get("DBlicenseno");

        RequestBody fbody = new FormEncodingBuilder()
                .add("DBhostname", hostname)
                .add("DBname", dbname)
                .add("DBusername", dbusername)
                .add("DBpassword", dbpassword)
                .add("DBlicenseno", dblicense)
                .add("DBType",sqltype)
                .add("DBSql",sqlquery)
                .build();

        // The when parameter carries the current time in milliseconds, so each request URL differs
        // from the one before.
        Request request = new Request.Builder()
                .url(url + "?when=" + System.currentTimeMillis())
                .post(fbody)
                .build();

        Response response = client.newCall(request).execute();

        // The body is kept in data as well as returned, so data holds the latest reply from either
        // method.
        data = response.body().string();

        return data;
    }

    /**
     * reportname is appended to url as its path, while docno and reportno go out as DBDocno and
     * DBReportNo.
     */
    public String Report(String url, HashMap<String, String> config, String reportname, String docno, String reportno) throws IOException {
        String hostname = config.get("DBhostname");
        String dbname = config.get("DBname");
        String dbusername = config.get("DBusername");
        String dbpassword = config.get("DBpassword");
        String dblicense = config.get("DBlicenseno");

        RequestBody fbody = new FormEncodingBuilder()
                .add("DBhostname", hostname)
                .add("DBname", dbname)
                .add("DBusername", dbusername)
                .add("DBpassword", dbpassword)
                .add("DBlicenseno", dblicense)
                .add("DBDocno", docno)
                .add("DBReportNo", reportno)
                .build();

        Request request = new Request.Builder()
                .url(url + reportname + "?when=" + System.currentTimeMillis())
                .post(fbody)
                .build();

        Response response = client.newCall(request).execute();

        data = response.body().string();

        return data;
    }
}
