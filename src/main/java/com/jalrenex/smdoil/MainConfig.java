/*
 * Lets the user view, fetch and save the app's connection and device settings, kept in the
 * "OilConfig" preferences. onCreate links the views and buttons, then intConfig reads the stored
 * values, with defaults, into fields and text views and builds gConfig, the map sent with every
 * WebService call. Reload runs LoadConfig, which looks up the licence number in tblloadconfig and
 * overwrites the text views with the returned row. Save runs SaveConfig, which writes the text
 * views back to the preferences and then calls Savelicenseno to record the licence with this
 * device's Android ID. Both web calls read gConfig, which exists only once intConfig has run at
 * the end of onCreate.
 */
package com.jalrenex.smdoil;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainConfig extends AppCompatActivity {

//////    -- FIELD
    public TextView dbLincense,Hostname,DataBase,UserName,PassWord,saUser,WebApp,Bluetoothno,WebReport,Reportname;
    public CheckBox  cankeyid;
    public ImageButton cmd_exit;
    public ImageButton cmd_reload;
    public ImageButton cmd_save;
    public SharedPreferences sharedLogin,shareConfig;
    public HashMap<String, String> gConfig;
    private String gwebreport="";
    public String gLicenseno="";
    public String gwebhosting = "";
    public String gbluetoothno = "";
    public String gsql = "";
   public String gdbname = "";
    public String gloginstatus = "";
    public String ghostName = "";
    public String greportname = "";
    public String gusername = "";
    public String gpassword = "";

    public String webconfig="http://dbhost.example/pgConnect.php";
    public String dbconfig = "MotorDemo";
    public String userconfig = "sa";
    public String passwordconfig = "DB_PASSWORD_PLACEHOLDER";
    public String hostconfig="dbhost.example";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_config);

        // permitAll turns off thread policy checks, so the synchronous WebService calls made from
        // the click handlers can run on the UI thread without StrictMode stopping them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
////////--- LINK WIDGET

        dbLincense  = findViewById(R.id.dbLincense);
        Hostname  = findViewById(R.id.HostName);
        DataBase  = findViewById(R.id.DataBase);
        UserName  = findViewById(R.id.UserName);
        PassWord  = findViewById(R.id.PassWord);
        saUser  = findViewById(R.id.saUser);
        WebApp  = findViewById(R.id.WebApp);
        WebReport  = findViewById(R.id.WebReport);
        Bluetoothno  = findViewById(R.id.Bluetoothno);
        Reportname  = findViewById(R.id.Reportname);

        cankeyid = findViewById(R.id.CanKeyID);

        cmd_exit  = findViewById(R.id.cmd_exit);
        cmd_reload  = findViewById(R.id.cmd_reload);
        cmd_save  = findViewById(R.id.cmd_save);
//////   --CKIP Service Share
      sharedLogin = getSharedPreferences("Oillogin", Context.MODE_PRIVATE);
        shareConfig =getSharedPreferences("OilConfig", Context.MODE_PRIVATE);

////// --- BUTTON
        cmd_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cmd_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadConfig();
            }
        });
        cmd_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveConfig();
            }
        });

    // This runs last because intConfig reads shareConfig and writes to the text views, so both
    // must already be assigned above.
    intConfig();
    }
    /**
     * Fills the fields and views from "OilConfig", using a default for each missing key, and
     * builds gConfig; Reload and Save both rely on gConfig existing.
     */
    public void intConfig(){
        try{

            ghostName=shareConfig.getString("dbhostname","http://www.dbhost.example/");
            gdbname=shareConfig.getString("dbname","MotorDemo");
            gusername=shareConfig.getString("dbusername","sa");
            gpassword=shareConfig.getString("dbpassword","DB_PASSWORD_PLACEHOLDER");
            gLicenseno=shareConfig.getString("dblincenseno","FREE");

            // Of the values put here, only the licence number comes from preferences; host,
            // database, user and password come from the class-field constants, not from the values
            // just read.
            gConfig= new HashMap<String,String>();
            gConfig.put("DBhostname", hostconfig);
            gConfig.put("DBname", dbconfig);
            gConfig.put("DBusername", userconfig);
            gConfig.put("DBpassword",passwordconfig);
            gConfig.put("DBlicenseno",gLicenseno);

            gwebhosting=shareConfig.getString("dbwebhosting","http://www.dbhost.example/pgConnect.php");
            gwebreport=shareConfig.getString("dbwebreport","http://www.dbhost.example/Reportpdf/");
            greportname=shareConfig.getString("dbreportname","PrintSlip.php");
            gbluetoothno=shareConfig.getString("dbbluetoothno","00:00:00:00:00:00");
            // The sa user value goes straight into its view and is not kept in a field.
            saUser.setText(shareConfig.getString("dbsauser","12345678"));
            String CheckedYesNo=shareConfig.getString("dbcheckid","N");

            // Only the exact string "Y" ticks the box; any other stored value, including the
            // default "N", leaves it unticked.
            if(CheckedYesNo.equals("Y")){
                cankeyid.setChecked(true);
            }else{
                cankeyid.setChecked(false);
            }

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "System error : " + shareConfig.getString("dbhostname",""), Toast.LENGTH_SHORT).show();

            SharedPreferences.Editor editor = sharedLogin.edit();
            editor.putString("dbusername","");
            editor.putString("dbpassword","");
            editor.putString("loginstatus","");
            editor.commit();
            finish();
        } catch (Error ex) {
            Toast.makeText(getApplicationContext(), "System error : " + shareConfig.getString("dbhostname", ""), Toast.LENGTH_SHORT).show();

            SharedPreferences.Editor editor = sharedLogin.edit();
            editor.putString("dbusername", "");
            editor.putString("dbpasswords", "");
            editor.putString("loginstatus", "");
            editor.commit();
            finish();
        }

        gloginstatus=sharedLogin.getString("loginstatus","N");
        dbLincense.setText(gLicenseno);
        Hostname.setText(ghostName);
        DataBase.setText(gdbname);
        UserName.setText(gusername);
        PassWord.setText(gpassword);

        WebReport.setText(gwebreport);
        WebApp.setText(gwebhosting);
        WebReport.setText(gwebreport);

        Bluetoothno.setText(gbluetoothno);
        Reportname.setText(greportname);

    }

    /**
     * Builds a select on tblloadconfig keyed by the licence text, doubling single quotes so that a
     * licence such as O'K becomes 'O''K'.
     */
    public void LoadConfig(){
        // escape quotes so the licence text cannot break out of the SQL literal
        String sql="select * from tblloadconfig where dblicenseno ='"+ dbLincense.getText().toString().replace("'", "''") +"';";
            try{
                JSONArray Rs;
                WebService webservice = new WebService();
                String data = webservice.Execute(webconfig, gConfig, "select", sql);
                // The literal text "null" from the service means no match; any other reply is
                // parsed as a JSON array. Each row overwrites the same views, so with several rows
                // the last one wins, and an empty array changes nothing and shows no message.
                if(!data.toString().equals("null")){
                    Rs = new JSONArray(data);
                    for (int i = 0; i < Rs.length(); ++i) {
                        JSONObject rows = Rs.getJSONObject(i);
                        Hostname.setText(rows.getString("dbhostname"));
                        DataBase.setText(rows.getString("dbname"));
                        UserName.setText(rows.getString("dbusername"));
                        PassWord.setText(rows.getString("dbpassword"));
                        saUser.setText(rows.getString("dbsauser"));
                        WebApp.setText(rows.getString("dbwebhosting"));
                        WebReport.setText(rows.getString("dbwebreport"));
                        Bluetoothno.setText(rows.getString("dbbluetoothno"));
                        Reportname.setText(rows.getString("dbreportname"));
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"    ไม่พบสิทธิ์การใช้งานนี้    ", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "ปัญหา : " +  ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

    }
    /**
     * Saves every view's text; commit() writes synchronously, so the preferences are stored before
     * Savelicenseno is called. A failure inside Savelicenseno shows its own toast, and the success
     * toast still follows.
     */
    public void SaveConfig(){
        try{
            SharedPreferences.Editor editconfig = shareConfig.edit();
            editconfig.putString("dbhostname", Hostname.getText().toString());
            editconfig.putString("dbname", DataBase.getText().toString());
            editconfig.putString("dbusername", UserName.getText().toString());
            editconfig.putString("dbpassword", PassWord.getText().toString());
            editconfig.putString("dbsauser", saUser.getText().toString());
            editconfig.putString("dblincenseno",dbLincense.getText().toString());
            editconfig.putString("dbwebhosting",WebApp.getText().toString());
            editconfig.putString("dbwebreport",WebReport.getText().toString());
            editconfig.putString("dbreportname",Reportname.getText().toString());
            editconfig.putString("dbbluetoothno", Bluetoothno.getText().toString());
            // Stored as "Y" or "N", which is the form intConfig compares against when it restores
            // the checkbox.
            editconfig.putString("dbcheckid", booleanToString(cankeyid.isChecked()));
            editconfig.commit();
            Savelicenseno();

            Toast.makeText(getApplicationContext()," จัดเก็บเป็นที่เรียบร้อย ...", Toast.LENGTH_SHORT).show();

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "ปัญหา : " +  ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Inserts one row into tblloadconfigdtl with the licence, this device's Android ID and the
     * server's togetdate() and togettime().
     */
    public void Savelicenseno(){
        // These strings are joined into the SQL without quotes, so the longitude and latitude
        // columns receive SQL NULL. For licence ABC the tail reads
        // values('ABC','<id>',togetdate(),togettime(),null,null);
        String latitude = "null";
        String longtitude = "null";
        String m_androidId = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
        String sql="insert into tblloadconfigdtl(dblicenseno,androidid,whenupdate,timeupdate,longtitude,latitude) values('";
        sql=sql + dbLincense.getText().toString().replace("'", "''") +"','"+ m_androidId +"',togetdate(),togettime()," + longtitude + "," + latitude + ");";

        try{
            WebService webservice = new WebService();
            webservice.Execute(webconfig,gConfig,"execute",sql);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "ปัญหา : " +  ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * super is not called, so the back key only shows a toast and the exit button is the way to
     * leave this screen.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(getApplicationContext()," คุณไม่สามารถออกจากระบบ จากปุ่มนี้ ", Toast.LENGTH_SHORT).show();

    }
    /**
     * Returns true only for exactly "Y"; any other string gives false, and a null argument throws
     * NullPointerException.
     */
    public boolean StringToboolean(String sboolean){
        if(sboolean.equals("Y")){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Maps true to "Y" and false to "N", the form SaveConfig stores for the checkbox.
     */
    public String booleanToString(boolean sboolean) {
        if(sboolean){
            return "Y";
        }else{
            return "N";
        }
    }
}
