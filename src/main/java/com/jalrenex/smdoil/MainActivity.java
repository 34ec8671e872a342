/*
 * Records loyalty points for fuel sales and redeems them, all inside one activity that swaps
 * between login, hose list, amount keypad and redemption layouts by calling setContentView again.
 * onCreate reads the session and connection settings from shared preferences and tries to connect
 * to a paired Bluetooth card reader. Card reads are passed from a listener thread to the UI thread
 * and into LoadCustomer, which fills garname. Saving points or redeeming them requires garname or
 * idcardno to be set, and every finished or cancelled flow clears the customer fields and rebuilds
 * the main screen through LoadMainData. Database work goes through WebService.Execute, using SQL
 * built here plus the gConfig map, and the JSON array it returns is parsed here. Receipts come
 * from WebService.Report, are saved as a PNG and are passed to PrinterActivity.
 */
package com.jalrenex.smdoil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Session flag from the Oillogin preferences. "N", which is also the default, sends onCreate
     * to the login screen; any other value goes straight to LoadMainData.
     */
    public String gloginstatus="";
    /**
     * Loaded from preferences in onCreate. When the password field holds exactly this text,
     * tapping the top area of the login screen opens MainConfig instead of logging in.
     */
    public String gsauser = "";
    /**
     * Base URL for report images. The saved file path is this URL plus the report script name,
     * with ".php" replaced by greportno + ".png".
     */
    public String gWebReport = "";
    /**
     * Endpoint passed as the first argument to every WebService.Execute call in this class.
     */
    public String gwebhosting ="";
    /**
     * Collects Bluetooth text across reads, with CR and LF removed, until a complete code is
     * recognised; it is then cleared.
     */
    public String StringText="";
    public String ghostName ="";
    public String gdbname ="";
    public String gusername ="";
    public String gpassword ="";
    public String gLicenseno ="";
    /**
     * Member code of the current customer. The Bluetooth listener and the scan result set it, and
     * SaveData, SaveUsepoint and loadpoint read it. It is cleared whenever a save finishes or the
     * user backs out.
     */
    public String gcustomercode="";

    /**
     * Logged-in user name. It is restored from preferences or set by LoginOK, and is passed as the
     * last argument of sp_oilpoint and sp_usedpoint.
     */
    public String guser = "";
    /**
     * Connection settings (host, database, user, password, licence) built once in onCreate and
     * sent with every web-service request.
     */
    public HashMap<String, String> gConfig;
    public WebService webservice;
    public static List<String> gconfig ;

    /**
     * Report script for the fuel receipt. onCreate overwrites this initial value with the stored
     * dbreportname setting.
     */
    String gprintreceiptname ="PrintSlip.php";
    /**
     * Text inserted before ".png" in downloaded report names. Nothing in this class assigns it, so
     * "PrintSlip.php" becomes "PrintSlip.png".
     */
    String greportno ="";

    public TextView UserName;
    public TextView PassWord;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    public TextView pointvalues ;
    public TextView point ;
    public EditText Issueno;
    public TextView id_pname;
    public TextView cmd_exit;
    public TextView cmd_off;
    public ImageButton cmd_eexit;

    /**
     * BTinit compares bonded devices against this address. onCreate replaces it with the stored
     * gbluetoothno before BTinit runs.
     */
    public String DEVICE_ADDRESS = "20:16:03:30:83:13"; //MAC Address of the Bluetooth device
    public String gbluetoothno="";
    /**
     * The standard Serial Port Profile UUID, used by BTconnect to open an RFCOMM socket to the
     * reader.
     */
    private final UUID PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");//Character Sequence of UUID
    public TextView textView ;
    public ProgressBar progressBar;
    public Button imagecustomer;
    public Button imageenq;
    public Button imageused;
    /**
     * Copy of StringText that the UI-thread handler checks for a complete code after each received
     * chunk.
     */
    public String recdata="";
    public TextView arname;
    /**
     * Hose number of the list row that was tapped. SaveData passes it to sp_oilpoint.
     */
    public String ghoseno="";
    /**
     * Customer display name filled by LoadCustomer. While it is empty, tapping a hose row shows a
     * toast instead of opening the keypad.
     */
    public String garname ="";
    public String gidcardno="";

    public Button cmd_pOK;
    public Button cmd_pexit;
    public EditText idcardno;
    /**
     * Copied from the dbcheckid preference. "N" hides the scan button on the main screen; any
     * other value shows it.
     */
    public String cankeyid="N";
    /**
     * Slip number confirmed by loadpoint. It is cleared when the lookup fails or after
     * SaveUsepoint succeeds.
     */
    public String gissueno="";

    /**
     * Allocated at 1024 bytes when listening starts. The read loop reads each chunk into its own
     * array sized to the available byte count.
     */
    byte[] buffer;
    public SharedPreferences sharedLogin;
    public SharedPreferences shareConfig;

    /**
     * Set to true only after BTconnect succeeds, either in onCreate or in the retry inside
     * onActivityResult.
     */
    boolean deviceConnected=false;
    Thread thread;
    /**
     * True once the keypad amount contains a decimal point, so a second "." is refused. It goes
     * back to false when the amount is cleared or when backspace removes the point.
     */
    boolean Click_dicimal=false;
    /**
     * Ends the listener loop on its next check. The loop sets it after an IOException, and
     * onDestroy sets it as well.
     */
    boolean stopThread;

    /**
     * Socket streams assigned by BTconnect. beginListenForData polls inputStream, so it is only
     * started after a successful connect.
     */
    public InputStream inputStream ;
    public OutputStream outputStream;

    /**
     * Loads settings, tries the card reader, then shows either the login screen or the main
     * screen. A Bluetooth failure only shows a toast; the app continues without a reader.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permits network calls on the main thread. The webservice calls in this class are made
        // directly from UI callbacks, and this permissive policy lets any network work they do on
        // that thread through.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // "Oillogin" holds the session fields that LoginOK writes and the logout dialog clears.
        // "OilConfig" holds the connection and device settings.
        sharedLogin = getSharedPreferences("Oillogin", Context.MODE_PRIVATE);
        shareConfig = getSharedPreferences("OilConfig", Context.MODE_PRIVATE);

        gloginstatus = sharedLogin.getString("loginstatus","N");
        guser = sharedLogin.getString("username","N");

        // Each setting falls back to the built-in default shown when its key has never been
        // stored.
        this.ghostName = shareConfig.getString("dbhostname","webhost.example");
        this.gdbname = shareConfig.getString("dbname","MotorDemo");
        this.gusername = shareConfig.getString("dbusername","sa");
        this.gpassword = shareConfig.getString("dbpassword","YOUR_DB_PASSWORD");
        this.gLicenseno = shareConfig.getString("dblincenseno","FREE");
        this.gwebhosting = shareConfig.getString("dbwebhosting","http://www.webhost.example/pgConnect.php");
        this.gWebReport = shareConfig.getString("dbwebreport","http://www.webhost.example/Formspdf/");
        this.gprintreceiptname = shareConfig.getString("dbreportname","PrintSlip.php");
        this.gsauser = shareConfig.getString("dbsauser","YOUR_ADMIN_CODE");
        this.gbluetoothno = shareConfig.getString("dbbluetoothno","00:00:00:00:00:00");
        this.cankeyid = shareConfig.getString("dbcheckid","N");

        // BTinit matches on DEVICE_ADDRESS, so the stored address has to be copied here before the
        // Bluetooth attempt below.
        DEVICE_ADDRESS =gbluetoothno;
        // Only these five entries go to the web service. The URLs and report names are kept in
        // separate fields.
        gConfig = new HashMap<String, String>();
        gConfig.put("DBhostname", this.ghostName);
        gConfig.put("DBname", this.gdbname);
        gConfig.put("DBusername", this.gusername);
        gConfig.put("DBpassword", this.gpassword);
        gConfig.put("DBlicenseno", this.gLicenseno);

        // BTconnect runs only when BTinit found the bonded device, because BTconnect dereferences
        // device. If either step fails, deviceConnected stays false and no listener starts.
        if (BTinit())
        {
            if (BTconnect())
            {
                deviceConnected=true;
                beginListenForData();
                Toast.makeText(getApplicationContext(),"Connected Bluetooth", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(),"Can not Connected Bluetooth", Toast.LENGTH_SHORT).show();

            }
        }
        else
        {
            Toast.makeText(getApplicationContext(),"Can not Connected Bluetooth", Toast.LENGTH_SHORT).show();

        }

        // Created before either screen is built, because both LoginOK and LoadMainData query
        // through it.
        webservice = new WebService();

        if (gloginstatus.equals("N"))
        {
            LoginMenu();
        }else
        {
            LoadMainData();
        }
    }

    /**
     * Shows the login layout and wires its buttons. A successful LoginOK switches this same
     * activity to LoadMainData without restarting it.
     */
    void LoginMenu(){
        setContentView(R.layout.activity_mainlogin);

        LinearLayout LayoutTop = findViewById(R.id.LayoutTop);
        ImageButton cmd_iexit = findViewById(R.id.cmd_iexit);
        ImageButton cmd_iclear = findViewById(R.id.cmd_iclear) ;
        ImageButton cmd_isave = findViewById(R.id.cmd_isave) ;

        PassWord = findViewById(R.id.PassWord);
        UserName = findViewById(R.id.UserName);

        // If the password field equals gsauser, the tap replaces this activity with MainConfig;
        // any other text makes the tap do nothing.
        LayoutTop.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (PassWord.getText().toString().equals(gsauser))


                {
                    Intent iNew = new Intent(getApplicationContext(), MainConfig.class);
                    startActivity(iNew);
                    finish();
                }
            }
        });

        cmd_iexit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Clears both input fields and any customer chosen earlier, so a later screen does not
        // inherit a stale member.
        cmd_iclear.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                PassWord.setText("");
                UserName.setText("");
                gidcardno="";
                garname="";
                gcustomercode="";
            }
        });

        cmd_isave.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                if (LoginOK()) {
                    LoadMainData();
                }

            }
        });
    }

    /**
     * Looks up an active user (cancel = 'N') whose name and password match, with single quotes
     * doubled before they are embedded. The literal reply "null" counts as no match. On success it
     * stores the name, password, full name and loginstatus "Y" in Oillogin, so the next onCreate
     * skips this screen. Any exception, from the network or from JSON parsing, shows its message
     * and returns false.
     */
    public Boolean LoginOK() {

        String sql = "select * from tblusername where username ='"+UserName.getText().toString().replace("'", "''")+"' and passwords = '";
        sql = sql+PassWord.getText().toString().replace("'", "''")+"' and cancel = 'N';";

        try {

            String data = webservice.Execute(gwebhosting, gConfig, "select", sql);

            if (data.toString().equals("null")) {
                Toast.makeText(getApplicationContext(), "  รหัสผู้ใช้งาน หรือ รหัสผ่านไม่ถูกต้อง  ", Toast.LENGTH_SHORT).show();
                return false;
            }

            String usrfullname="";
            JSONArray Rs = new JSONArray(data);
            // When several rows match, usrfullname ends up holding the last row's value.
            for (int irows = 0; irows <= Rs.length() - 1; irows++) {
                JSONObject rows = Rs.getJSONObject(irows);
                usrfullname = rows.getString("usrfullname");
            }
            guser = UserName.getText().toString();

            SharedPreferences.Editor editor = sharedLogin.edit();
            editor.putString("username",UserName.getText().toString());
            editor.putString("passwords",PassWord.getText().toString());
            editor.putString("fullname",usrfullname.toString());
            editor.putString("loginstatus","Y");
            editor.apply();
            editor.commit();

            return true;

        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), "ปัญหา : "+e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    /**
     * Starts a background thread that polls inputStream.available(). Each chunk is posted to the
     * UI thread through a Handler created on the calling thread, so parsing and LoadCustomer run
     * on the UI thread. Call it on the main thread, after BTconnect has set inputStream.
     */
    void beginListenForData() {
        final Handler handler = new Handler();

        stopThread = false;
        buffer = new byte[1024];
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Polls without sleeping. The loop ends only on interrupt, on stopThread, or after
                // an IOException.
                while (!Thread.currentThread().isInterrupted() && !stopThread) {
                    try {
                        int byteCount = inputStream.available();
                        if (byteCount > 0) {
                            // Reads exactly the number of bytes reported as available and decodes
                            // them as UTF-8.
                            byte[] rawBytes = new byte[byteCount];
                            inputStream.read(rawBytes);
                            final String string = new String(rawBytes, "UTF-8");
                            handler.post(new Runnable() {
                                public void run() {

                                    // Chunks are appended and CR/LF removed, so a code split
                                    // across several reads is put back together before it is
                                    // checked.
                                    StringText = StringText + string;
                                    StringText = StringText.toString().replace("\r", "");
                                    StringText = StringText.toString().replace("\n", "");

                                    recdata = StringText;

                                    // Data arrives either as "ID:<code>#" or as a bare code of at least 13 characters
                                    int iend = recdata.lastIndexOf("#");
                                    // A '#' after position 0 marks a framed message. Example: "ID:
                                    // 12345#" gives istr 0, and substring(3, 10) is "  12345",
                                    // trimmed to "12345". The buffer is cleared whether or not
                                    // "ID:" was present.
                                    if (iend > 0) {

                                        int istr;

                                        if (recdata.lastIndexOf("ID:") >= 0) {
                                            istr = recdata.lastIndexOf("ID:");
                                            gcustomercode = recdata.substring(istr + 3, iend);
                                            gcustomercode = gcustomercode.trim();
                                            LoadCustomer(gcustomercode);
                                        }

                                        StringText = "";
                                    } else {
                                        // Without a '#', a buffer of 13 or more characters is
                                        // taken whole as the member code. Example: "1234567890123"
                                        // triggers LoadCustomer, while a 12-character buffer waits
                                        // for more bytes.
                                        if (recdata.length() >= 13) {
                                            gcustomercode = recdata;
                                            gcustomercode = gcustomercode.trim();
                                            LoadCustomer(gcustomercode);
                                            StringText = "";
                                            recdata = "";
                                        }

                                    }
                                }
                            });
                        }
                    } catch (IOException ex) {
                        // A read failure stops the loop. Nothing in the loop reconnects;
                        // onActivityResult starts a new listener only after the enable-Bluetooth
                        // prompt succeeds.
                        stopThread = true;
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Returns true only when an adapter exists and a bonded device has exactly the address in
     * DEVICE_ADDRESS; that device is stored for BTconnect. It does not scan, so the reader must
     * already be paired.
     */
    public boolean BTinit()
    {
        boolean found=false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter==null) //Checks if the device supports bluetooth
        {
            Toast.makeText(getApplicationContext(),"Device doesnt Support Bluetooth", Toast.LENGTH_SHORT).show();
            return found;
        }

        // If Bluetooth is off, asks the user to turn it on and waits one second; the bonded-device
        // lookup below runs either way. Accepting the prompt returns request code 0 to
        // onActivityResult, which reruns the whole init and connect.
        if(!bluetoothAdapter.isEnabled())
        {
            Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableAdapter, 0);
            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

        if(bondedDevices.isEmpty()) //Checks for paired bluetooth devices
        {
            Toast.makeText(getApplicationContext(),"Please Pair the Device first", Toast.LENGTH_SHORT).show();
        }
        else
        {
            for (BluetoothDevice bondedDevice : bondedDevices)
            {
                // Exact string comparison, so the stored address must match the platform's format,
                // including letter case.
                if(bondedDevice.getAddress().equals(DEVICE_ADDRESS))
                {
                    device=bondedDevice;
                    found=true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Opens an RFCOMM socket to device using PORT_UUID and returns false if creating or connecting
     * throws. It requires device to have been set by a successful BTinit.
     */
    public boolean BTconnect()
    {
        boolean connected=true;
        try
        {
            socket = device.createRfcommSocketToServiceRecord(PORT_UUID);
            socket.connect();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            connected=false;
        }
        // The streams are only fetched once the socket has connected.
        if(connected)
        {
            try
            {
                outputStream=socket.getOutputStream();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                inputStream=socket.getInputStream();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }

        }

        return connected;
    }

    /**
     * Rebuilds the main screen each time it is called: it finds the views again, rewires their
     * listeners and queries the hose list again, so every flow that returns here shows fresh data.
     * idcardno is disabled, so its text is set from code (card read, scan result) rather than
     * typed.
     */
    public void LoadMainData(){
        setContentView(R.layout.activity_main);

        idcardno = findViewById(R.id.idcardno);
        arname = findViewById(R.id.arname);
        cmd_exit = findViewById(R.id.cmd_exit);
        cmd_off = findViewById(R.id.cmd_off);

        progressBar = findViewById(R.id.progressBar);
        imagecustomer = findViewById(R.id.imagecustomer);
        imageenq = findViewById(R.id.imageenq);
        imageused = findViewById(R.id.imageused);

        idcardno.setEnabled(false);

        // Any dbcheckid value other than "N" shows the scan button.
        if (cankeyid.equals("N")) {
            imagecustomer.setVisibility(View.GONE) ;
        } else
        {
            imagecustomer.setVisibility(View.VISIBLE) ;
        }


        idcardno.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    LoadCustomer(idcardno.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Needs a customer name on screen, then prints the member's points report for the code in
        // idcardno through LoopPoint.
        imageenq.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (arname.getText().toString().equals(""))
                {
                    Toast.makeText(getApplicationContext()," กรุณาแตะบัตรสมาชิก ... ",Toast.LENGTH_SHORT).show();
                } else
                {
                    Toast.makeText(getApplicationContext()," กำลังอ่านข้อมูล ...",Toast.LENGTH_SHORT).show();
                    LoopPoint(idcardno.getText().toString());
                }
            }
        });

        // Clears the current customer and opens ScanActivity with request code 9. onActivityResult
        // reads the "memberno" extra it returns.
        imagecustomer.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                idcardno.setText("");
                arname.setText("");
                gidcardno="";
                gcustomercode="";

                Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                startActivityForResult(intent, 9);

            }
        });

        // Needs a customer name on screen, then switches to the list of the member's redeemable
        // entries.
        imageused.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                if (arname.getText().toString().equals(""))
                {
                    Toast.makeText(getApplicationContext()," กรุณาแตะบัตรสมาชิก ... ",Toast.LENGTH_SHORT).show();
                } else
                {
                    Usepoints(idcardno.getText().toString());
                }

            }
        });

        cmd_exit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);

                adb.setTitle("ต้องการออกจากโปรแกรม ?");
                adb.setNegativeButton("ไม่", null);

                adb.setPositiveButton("ตกลง", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }});
                adb.show();

            }
        });

        // On confirmation, empties the stored session and sets loginstatus to "N" so the next
        // onCreate shows the login screen, then closes the activity.
        cmd_off.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);

                adb.setTitle("ต้องการออกจากระบบ ?");
                adb.setNegativeButton("ไม่", null);

                adb.setPositiveButton("ตกลง", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences.Editor editor = sharedLogin.edit();
                        editor.putString("username", "");
                        editor.putString("passwords", "");
                        editor.putString("fullname", "");
                        editor.putString("loginstatus", "N");
                        editor.commit();
                        finish();
                    }});
                adb.show();

            }
        });

        // Loads active hoses ordered by hose number. The four lists are filled together, so index
        // i in each belongs to the same row; both ListAdapter and the click handler depend on
        // that.
        String sql = "select * from tblhoseno where cancel = 'N' order by hoseno";
        ListView Listitems = findViewById(R.id.Listitems);

        final List<String> aoiltype = new ArrayList<>() ;
        final List<String> ahoseno = new ArrayList<>() ;
        final List<String> aunitprice = new ArrayList<>() ;
        final List<String> ameaning = new ArrayList<>() ;
        try {

            JSONArray Rs = new JSONArray(webservice.Execute(gwebhosting, gConfig, "select", sql));
            for (int irows = 0; irows <= Rs.length() - 1; irows++) {
                JSONObject rows = Rs.getJSONObject(irows);

                aoiltype.add(rows.getString("oiltype")) ;
                ahoseno.add(rows.getString("hoseno")) ;
                aunitprice.add(rows.getString("unitprice")) ;
                ameaning.add(rows.getString("meaning")) ;

            }

        } catch (Exception e) {
            // On failure the lists stay empty or partly filled and the screen is still shown.
            Toast.makeText(getApplicationContext(),"สัณญาณ Inter Net มัปัญหา "+e.getMessage(),Toast.LENGTH_SHORT).show();
        }

        ListAdapter sAdap;
        sAdap = new ListAdapter(MainActivity.this, aoiltype,ahoseno,aunitprice,ameaning);
        Listitems.setAdapter(sAdap);


        // ghoseno is taken from the tapped row before garname is checked, so it is updated even
        // when no card has been read yet.
        Listitems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                progressBar.setVisibility(View.VISIBLE);
                ghoseno = ahoseno.get(position).toString();

                if (garname.toString().equals(""))
                {
                    Toast.makeText(getApplicationContext(),"กรุณาแตะบัตรก่อน ...",Toast.LENGTH_SHORT).show();
                } else {
                    Call_SavePoint();
                }

                progressBar.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Returns at once while arname is null, which holds until LoadMainData has run once, for
     * example when a card is read on the login screen. Otherwise it shows the code in idcardno and
     * fetches the member name; the SQL || operator joins prefix, arname and lname with spaces. Any
     * exception clears arname and garname, which keeps the hose list and buttons blocked.
     */
    public void LoadCustomer(String customercode)
    {
        String sql;

        if (arname == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);

        idcardno.setText(customercode);

        sql = "select customercode , prefix||' '||arname||' '||lname as arname from tblcustomer where customercode ='"+customercode.replace("'", "''")+"';";
        try {

                JSONArray Rs = new JSONArray(webservice.Execute(gwebhosting, gConfig, "select", sql));
                // When several rows match the code, the last row's name is kept.
                for (int irows = 0; irows <= Rs.length() - 1; irows++) {
                    JSONObject rows = Rs.getJSONObject(irows);

                    arname.setText(rows.getString("arname"));
                    garname = rows.getString("arname");

                }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),"ไม่พบเลขที่สมาชิก ...",Toast.LENGTH_SHORT).show();
            arname.setText("");
            garname = "";
        }

        progressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Switches to the keypad layout, where the fuel amount is built up in textView; cmdOK then
     * hands it to SaveData. idcardno still refers to the main screen's view, and cmdOK checks that
     * view to make sure a card was read.
     */
    public void Call_SavePoint(){

        setContentView(R.layout.activity_mainaddpoint);

        Button Key1 = findViewById(R.id.Key1) ;
        Button Key2 = findViewById(R.id.Key2) ;
        Button Key3 = findViewById(R.id.Key3) ;
        Button Key4 = findViewById(R.id.Key4) ;
        Button Key5 = findViewById(R.id.Key5) ;
        Button Key6 = findViewById(R.id.Key6) ;
        Button Key7 = findViewById(R.id.Key7) ;
        Button Key8 = findViewById(R.id.Key8) ;
        Button Key9 = findViewById(R.id.Key9) ;
        Button Key0 = findViewById(R.id.Key0) ;
        Button KeyBK = findViewById(R.id.KeyBK) ;
        Button Keyshap = findViewById(R.id.Keyshap) ;
        Button cmdOK = findViewById(R.id.cmdOK) ;
        Button cmdexit = findViewById(R.id.cmdexit) ;
        textView = findViewById(R.id.NumberText);
        TextView id_name = findViewById(R.id.id_name);

        id_name.setText(garname);
        // Every new keypad screen starts with no decimal point typed, since textView belongs to
        // the freshly inflated layout.
        Click_dicimal = false;

        // Tapping the amount clears it completely and allows a decimal point again.
        textView.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textView.setText("");
                Click_dicimal = false;
            }
        });

        Key1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DispalyKey("1");
            }
        });
        Key2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DispalyKey("2");
            }
        });
        Key3.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DispalyKey("3");
            }
        });
        Key4.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DispalyKey("4");
            }
        });
        Key5.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DispalyKey("5");
            }
        });
        Key6.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DispalyKey("6");
            }
        });
        Key7.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DispalyKey("7");
            }
        });
        Key8.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DispalyKey("8");
            }
        });
        Key9.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DispalyKey("9");
            }
        });
        Key0.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DispalyKey("0");
            }
        });

        // Only the first "." is accepted; after that the flag blocks any more until the amount is
        // cleared or the point is deleted.
        Keyshap.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (Click_dicimal==false)
                {
                    DispalyKey(".");
                    Click_dicimal = true;
                }
            }
        });

        // With fewer than 2 characters the amount is cleared. Otherwise the last character is
        // dropped, and if it was '.' a new point is allowed. Example: "12." becomes "12" and
        // Click_dicimal turns false.
        KeyBK.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                if (textView.getText().length() < 2) {
                    textView.setText("");
                    Click_dicimal = false;
                } else {
                    if (textView.getText().subSequence(textView.getText().length()-1,textView.getText().length()).equals(".")) {
                        Click_dicimal = false;
                    }
                    textView.setText(textView.getText().subSequence(0,textView.getText().length()-1));
                }
            }
        });

        cmdOK.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (idcardno.getText().toString().equals(""))
                {
                    Toast.makeText(getApplicationContext()," กรุณาแตะบัตรสมาชิก ... ",Toast.LENGTH_SHORT).show();
                } else {
                    SaveData();
                }
            }
        });

        // Cancels entry, clears the customer and returns to a rebuilt main screen.
        cmdexit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textView.setText("");
                Click_dicimal = false;
                gidcardno ="";
                garname = "";
                gcustomercode ="";
                LoadMainData();
            }
        });

    }

    /**
     * Lists the member's unredeemed entries with negative credit. Each shows points as -credit and
     * value as -credit/10, both to two decimals. Example: credit -150 gives point 150.00 and
     * pointvalues 15.00. Each row's button redeems that entry through SaveUsepoint.
     */
    public void Usepoints(String customercode) {

        setContentView(R.layout.activity_mainpointuse);

        String sql = "select toscreendate(whenupdate)  as issuedate, receiveno, (credit*-1)::numeric(10,2) as point, ((credit*-1)/10)::numeric(10,2) as pointvalues from tblmemberuseage where credit < 0 and usedpointyesno = 'N' and memberno = '"+customercode.replace("'", "''")+"' and cancel = 'N';" ;
        cmd_eexit = findViewById(R.id.cmd_eexit);
        ListView Pointitems = findViewById(R.id.pointList);

        final List<String> areceiveno = new ArrayList<>() ;
        final List<String> apoints= new ArrayList<>() ;
        final List<String> apointvalue = new ArrayList<>() ;
        final List<String> adate = new ArrayList<>() ;

        try {
            // On failure the lists stay empty and the screen still shows, leaving only the back
            // button to act on.
            JSONArray Rs = new JSONArray(webservice.Execute(gwebhosting, gConfig, "select", sql));
            for (int irows = 0; irows <= Rs.length() - 1; irows++) {
                JSONObject rows = Rs.getJSONObject(irows);

                areceiveno.add(rows.getString("receiveno")) ;
                apoints.add(rows.getString("point")) ;
                apointvalue.add(rows.getString("pointvalues")) ;
                adate.add(rows.getString("issuedate")) ;

            }
        } catch (Exception e) {

            Toast.makeText(getApplicationContext(),"สัณญาณ Inter Net มัปัญหา "+e.getMessage(),Toast.LENGTH_SHORT).show();

        }

        ListpointAdapter sAdapiont;
        sAdapiont = new ListpointAdapter(MainActivity.this, areceiveno,apoints,apointvalue,adate);
        Pointitems.setAdapter(sAdapiont);

        // Leaves without redeeming, clears the customer and rebuilds the main screen.
        cmd_eexit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Click_dicimal = false;
                gidcardno="";
                garname="";
                gcustomercode="";
                LoadMainData();
            }
        });
    }

    /**
     * Adapter over four parallel lists for redemption rows. getCount uses l_receiveno, so the
     * other lists must be at least as long.
     */
    public class ListpointAdapter extends BaseAdapter {

        private Context context;
        private List<String> l_receiveno;
        private List<String> l_point;
        private List<String> l_pointvalues;
        private List<String> l_date ;

        public ListpointAdapter(Context c, List<String> l_receiveno,List<String> l_point,List<String>l_pointvalues,List<String>l_date){
            context = c;
            this.l_receiveno = l_receiveno;
            this.l_point = l_point;
            this.l_pointvalues = l_pointvalues;
            this.l_date = l_date;
        }

        @Override
        public int getCount() {
            return l_receiveno.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is supplied and rebinds every field, including a new click
         * listener, so a recycled row never keeps another row's action.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_mainpiontlist, null);
            }
            final TextView a_receiveno = convertView.findViewById(R.id.receiveno);
            TextView a_point = convertView.findViewById(R.id.points);
            final TextView a_pointvalue = convertView.findViewById(R.id.pointvalue);
            TextView a_date = convertView.findViewById(R.id.issuedate);
            Button cmd_eOK = convertView.findViewById(R.id.cmd_eOK);

            a_receiveno.setText(l_receiveno.get(position).toString());
            a_pointvalue.setText(l_pointvalues.get(position).toString());
            a_point.setText(l_point.get(position).toString());
            a_date.setText(l_date.get(position).toString());

            // The listener reads the receipt number and value from the row's views at click time
            // and passes them to SaveUsepoint.
            cmd_eOK.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    SaveUsepoint(a_receiveno.getText().toString(), a_pointvalue.getText().toString());
                }
            });

            return convertView;
        }
    }

    /**
     * Adapter over the parallel hose lists; getCount uses l_hoseno, so the other lists must be at
     * least as long.
     */
    public class ListAdapter extends BaseAdapter {

        private Context context;
        private List<String> l_oiltype;
        private List<String> l_hoseno;
        private List<String> l_unitprice;
        private List<String> l_meaning ;

        public ListAdapter(Context c, List<String> l_oiltype,List<String> l_hoseno,List<String>l_unitprice,List<String>l_meaning){
            context = c;
            this.l_oiltype = l_oiltype;
            this.l_hoseno = l_hoseno;
            this.l_unitprice = l_unitprice;
            this.l_meaning = l_meaning;
        }

        @Override
        public int getCount() {
            return l_hoseno.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills a recycled or newly inflated row with hose number, description and unit price,
         * then picks an icon from the oil type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_listoil, null);
            }
            TextView a_hoseno = convertView.findViewById(R.id.hoseno);
            TextView a_unitprice = convertView.findViewById(R.id.unitprice);
            TextView a_meaning = convertView.findViewById(R.id.meaning);
            ImageView a_imageViews = convertView.findViewById(R.id.imageViews);

            String  a_oiltype = l_oiltype.get(position).toString() ;

            a_hoseno.setText(l_hoseno.get(position).toString());
            a_meaning.setText(l_meaning.get(position).toString());
            a_unitprice.setText(l_unitprice.get(position).toString());

            // Chooses the icon from the oil type text. "95+" reuses the "95" image, and any type
            // not listed, including an empty string, gets elpg2.
            switch  (a_oiltype){
                case "91" :
                    a_imageViews.setImageResource(R.drawable.e91);
                    break;
                case "91+" :
                    a_imageViews.setImageResource(R.drawable.e91p);
                    break;
                case "95" :
                    a_imageViews.setImageResource(R.drawable.e95);
                    break;
                case "95+" :
                    a_imageViews.setImageResource(R.drawable.e95);
                    break;
                case "B5" :
                    a_imageViews.setImageResource(R.drawable.eb5);
                    break;
                case "E20" :
                    a_imageViews.setImageResource(R.drawable.e20);
                    break;
                case "E85" :
                    a_imageViews.setImageResource(R.drawable.e85);
                    break;
                case "PWD" :
                    a_imageViews.setImageResource(R.drawable.epw);
                    break;
                case "LPG" :
                    a_imageViews.setImageResource(R.drawable.elpg);
                    break;
                default:
                    a_imageViews.setImageResource(R.drawable.elpg2);
                    break;
            }

            return convertView;
        }
    }

    /**
     * Appends one key to the amount. A "." is appended only while Click_dicimal is false; the
     * Keyshap handler sets the flag after this call. Example: "12" then "." gives "12.", and a
     * later "." is ignored.
     */
    public void DispalyKey(String cKey){
        if (cKey.toString().equals("."))
        {
            if (Click_dicimal==false)
            {
                textView.setText(textView.getText() + cKey);
            }
        } else
        {
            textView.setText(textView.getText()+cKey);
        }
    }

    /**
     * Calls sp_oilpoint with member code, hose, amount and user through the "execute" action. The
     * amount from textView is inserted as a bare number, so it relies on the keypad producing
     * digits with at most one '.'.
     */
    public void SaveData(){

        String sql ;

        progressBar.setVisibility(View.VISIBLE);

        Toast.makeText(getApplicationContext(),"\u0e01\u0e33\u0e31\u0e25\u0e07\u0e08\u0e31\u0e14\u0e40\u0e01\u0e47\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25 ... ",Toast.LENGTH_SHORT).show();

        sql = "select sp_oilpoint('"+gcustomercode.replace("'", "''")+"','"+ghoseno+"',"+textView.getText().toString()+",'"+guser.replace("'", "''")+"');";

        try {

            JSONArray Rs = new JSONArray(webservice.Execute(gwebhosting, gConfig, "execute", sql));
            // The first row's sp_oilpoint value is either the text "Error" or the document number,
            // which becomes the key for the receipt report.
            String docno = Rs.getJSONObject(0).get("sp_oilpoint").toString();

            if (docno.equals("Error")) {
                Toast.makeText(getApplicationContext(),"ไม่สามารถจัดเก็บได้ ("+Rs+")",Toast.LENGTH_SHORT).show();
            } else         {

                Toast.makeText(getApplicationContext(),"จัดเก็บข้อมูล เป็นที่เรียบร้อย ",Toast.LENGTH_SHORT).show();
                Toast.makeText(getApplicationContext()," จัดเเตรียมการพิมพ์  ... ",Toast.LENGTH_SHORT).show();

                progressBar.setVisibility(View.VISIBLE);
                // A non-empty reply from Report triggers the PNG download and opens
                // PrinterActivity with the file name under the "reportname" extra, using request
                // code 1.
                String Report =   webservice.Report(gWebReport,gConfig,gprintreceiptname,docno,greportno);

                if (Report.length()!=0) {
                    new DownloadFile().execute(gWebReport + gprintreceiptname.replace(".php",greportno+".png"), gprintreceiptname.replace(".php", greportno+".png"));

                    final Intent iNew = new Intent(getApplicationContext(), PrinterActivity.class);
                    iNew.putExtra("reportname", gprintreceiptname.replace(".php",greportno+".png"));
                    startActivityForResult(iNew, 1);
                }


                // After a successful save the amount and customer are cleared and the main screen
                // is rebuilt, whether or not a receipt was produced.
                progressBar.setVisibility(View.GONE);
                textView.setText("");
                Click_dicimal = false;
                gcustomercode ="";
                garname ="";
                LoadMainData();

            }

        } catch (Exception e) {

            Toast.makeText(getApplicationContext()," มีปัญหา กรุณา ลองใหม่ ... "+e.getMessage(),Toast.LENGTH_SHORT).show();
        }

        progressBar.setVisibility(View.GONE);

    }

    /**
     * Alternative redemption screen where a slip number is typed. Pressing Enter runs loadpoint,
     * which enables OK only when an unredeemed slip matches gcustomercode.
     */
    public void Usepoint (String use_customercode){

        setContentView(R.layout.activity_mainusepoint);
        cmd_pOK = findViewById(R.id.cmd_pOK);
        cmd_pexit = findViewById(R.id.cmd_pexit);
        point = findViewById(R.id.point);
        pointvalues = findViewById(R.id.pointvalues);
        id_pname = findViewById(R.id.id_pname);
        Issueno = findViewById(R.id.Issueno);

        id_pname.setText(garname);
        cmd_pOK.setEnabled(false);

        cmd_pOK.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Blocks saving while point still shows the "0.00" value that loadpoint sets
                // before each lookup.
                if (point.getText().toString().equals("0.00")){
                    Toast.makeText(getApplicationContext()," กรุณากรอกเลขบัตรแลกแต็ม ... ",Toast.LENGTH_SHORT).show();
                } else
                {
                    SaveUsepoint(Issueno.getText().toString(),pointvalues.getText().toString());
                }
            }
        });

        // Enter triggers the lookup; other keys go through to the field unchanged.
        Issueno.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    loadpoint(Issueno.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Leaves without redeeming, clears the customer and rebuilds the main screen.
        cmd_pexit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Click_dicimal = false;
                gidcardno="";
                garname="";
                gcustomercode="";
                LoadMainData();
            }
        });

    }

    /**
     * Looks up an unredeemed entry by slip number and member code. Both displays are reset to
     * "0.00" first, so an empty result leaves OK disabled. A match fills both values, locks
     * Issueno and stores gissueno. Example: credit -80 gives point 80.00 and pointvalues 8.00.
     */
    public void loadpoint (String issueno) {

        String sql = "select (credit*-1)::numeric(10,2) as point, ((credit*-1)/10)::numeric(10,2) as pointvalues from tblmemberuseage where usedpointyesno = 'N' and receiveno ='"+issueno.replace("'", "''")+"' and memberno = '"+gcustomercode.replace("'", "''")+"' and cancel = 'N';" ;

        try {
            JSONArray Rs = new JSONArray(webservice.Execute(gwebhosting, gConfig, "select", sql));

            point.setText("0.00");
            pointvalues.setText("0.00");

            for (int irows = 0; irows <= Rs.length() - 1; irows++) {
                JSONObject rows = Rs.getJSONObject(irows);

                point.setText(rows.getString("point"));
                pointvalues.setText(rows.getString("pointvalues")) ;
                Issueno.setEnabled(false);
                cmd_pOK.setEnabled(true);
                gissueno = issueno;
            }

        } catch (Exception e) {
            // Any exception resets the screen to its starting state: zero values, slip field
            // editable and OK disabled.
            Toast.makeText(getApplicationContext(),"ไม่พบบัตรแลกแต็ม  ...",Toast.LENGTH_SHORT).show();
            point.setText("0.00");
            pointvalues.setText("0.00");
            Issueno.setEnabled(true);
            cmd_pOK.setEnabled(false);
            gissueno = "";
        }
        progressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Calls sp_usedpoint with member code, slip number, value and user; the value is inserted
     * unquoted, as produced by the point queries. If the procedure returns "Error", a toast
     * appears and the current screen stays. Otherwise the redemption report (Printusepoint, keyed
     * by slip number) is printed and the state is reset.
     */
    public void SaveUsepoint (String p_Issuenno , String pointvalues){

        String sql ;
        String reportname ="Printusepoint.php";

        Toast.makeText(getApplicationContext(),"\u0e01\u0e33\u0e31\u0e25\u0e07\u0e08\u0e31\u0e14\u0e40\u0e01\u0e47\u0e1a\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25 ... ",Toast.LENGTH_SHORT).show();

        sql = "select sp_usedpoint('"+gcustomercode.replace("'", "''")+"','"+p_Issuenno.replace("'", "''")+"',"+pointvalues+",'"+guser.replace("'", "''")+"');";

        try {

            JSONArray Rs = new JSONArray(webservice.Execute(gwebhosting, gConfig, "execute", sql));
            if (Rs.getJSONObject(0).get("sp_usedpoint").toString().equals("Error")) {
                Toast.makeText(getApplicationContext(),"ไม่สามารถจัดเก็บได้ ("+Rs+")",Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(getApplicationContext()," จัดเเตรียมการพิมพ์  ... ",Toast.LENGTH_SHORT).show();
            // The report is keyed by the slip number, not by the member code.
            String Report =   webservice.Report(gWebReport,gConfig,reportname,p_Issuenno,greportno);

            if (Report.length()!=0) {
                new DownloadFile().execute(gWebReport + reportname.replace(".php",greportno+".png"), reportname.replace(".php", greportno+".png"));

                final Intent iNew = new Intent(getApplicationContext(), PrinterActivity.class);
                iNew.putExtra("reportname", reportname.replace(".php",greportno+".png"));
                startActivityForResult(iNew, 1);
            }

            // Clears the customer, slip and decimal state before rebuilding the main screen.
            Click_dicimal = false;
            gcustomercode ="";
            gissueno = "";
            garname ="";

             LoadMainData();

        } catch (Exception e) {

            Toast.makeText(getApplicationContext()," มีปัญหา กรุณา ลองใหม่ ... "+e.getMessage(),Toast.LENGTH_SHORT).show();
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Requests the member's points report (PrintPoint, keyed by customer code) from the report
     * service, with no database call here. A non-empty reply is downloaded as a PNG and sent to
     * PrinterActivity.
     */
    public void LoopPoint(String customercode){

        String reportname ;

        progressBar.setVisibility(View.VISIBLE);

        reportname = "PrintPoint.php";

        try {

            String Report =   webservice.Report(gWebReport,gConfig,reportname,customercode,greportno);

            if (Report.length()!=0) {
                new DownloadFile().execute(gWebReport + reportname.replace(".php",greportno+".png"), reportname.replace(".php", greportno+".png"));

                final Intent iNew = new Intent(getApplicationContext(), PrinterActivity.class);
                iNew.putExtra("reportname", reportname.replace(".php",greportno+".png"));
                startActivityForResult(iNew, 1);
            }

        } catch (Exception e) {

            Toast.makeText(getApplicationContext()," มีปัญหา กรุณา ลองใหม่ ... "+e.getMessage(),Toast.LENGTH_SHORT).show();
        }

        progressBar.setVisibility(View.GONE);

    }

    /**
     * Request 0 is the enable-Bluetooth prompt from BTinit; if the user accepts, the whole init,
     * connect and listen sequence is retried. Request 9 is ScanActivity, whose "memberno" extra
     * becomes the current customer.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0 && resultCode == RESULT_OK && BTinit() && BTconnect()) {
            deviceConnected=true;
            beginListenForData();
        }

        // The "memberno" extra is read for every result before the request code is checked. Any
        // exception is swallowed, including the NullPointerException when data is null.
        try {

            gidcardno = data.getStringExtra("memberno");

            if (requestCode == 9 && resultCode == RESULT_OK) {
                // An empty scan result only clears the displayed name and leaves the other
                // customer fields as they were.
                if (gidcardno.equals("")) {
                    arname.setText("");
                } else {

                    idcardno.setText(gidcardno);
                    gcustomercode = gidcardno;

                    LoadCustomer(gidcardno);

                }

            }
        } catch (Exception e) {

        }

    }

    /**
     * Before the main screen exists (arname null), Back closes the activity. After that it only
     * clears the current customer and never exits, so leaving goes through the exit dialog.
     */
    public void onBackPressed() {
            if (arname == null) {
                finish();
                return;
            }
            arname.setText("");
            idcardno.setText("");
            gidcardno = "";
            garname = "";
            gcustomercode = "";
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Sets stopThread so the listener loop ends on its next check, then closes the reader socket
     * if one was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopThread = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
