/*
 * Connects to a serial Bluetooth module and gives the user controls for it. The user picks a
 * device in DevicesListActivity, onActivityResult opens an RFCOMM socket and starts a reader
 * thread, and the toggles, seek bars and LCD box write short ASCII command frames through
 * sendData. The reader splits incoming bytes at ';' and posts each message to the main thread,
 * where '!' messages set the temperature and '#' messages set the three switch cells. A broadcast
 * receiver for the chosen module's ACL link enables and resets the controls when the link comes
 * up, and tears everything down when it drops. When an interstitial ad is loaded, connect and
 * disconnect wait for onAdClosed, which reads two flags to know what to run.
 */
package com.jalvilin.btcontrolmonitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult when opening the device list and matched again
     * in onActivityResult.
     */
    private static final int CONNECT_TO_BLUETOOTH_DEVICE = 1;
    /**
     * Service UUID given to createRfcommSocketToServiceRecord in createBluetoothSocket.
     */
    public static final UUID MY_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Set in connectToBluetoothModule, and sendData writes only when it is non-null.
     * closeConnection closes the stream but keeps the reference, so after a disconnect a write
     * throws IOException instead of taking the null branch.
     */
    private OutputStream outStream;
    /**
     * Polled by the reader thread through available() and read(); closing it in closeConnection
     * makes that thread's next read fail.
     */
    private InputStream inStream;

    /**
     * Latest seek bar positions, used only to build the "NN%" labels.
     */
    int pwm1Value = 0, pwm2Value = 0;
    /**
     * Terminator of each incoming message; the reader turns everything buffered before it into one
     * string.
     */
    byte endOfData = ';';

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null only between a successful socket connect and closeConnection. The receiver, the
     * disconnect menu and the exit dialog use it as the "connected" test.
     */
    private BluetoothDevice bluetoothModule;
    private BluetoothSocket bluetoothSocket;
    /**
     * Address picked in the device list. It is static and is compared against the device in each
     * ACL broadcast.
     */
    private static String bluetoothModuleAddress;
    /**
     * Holds the bytes of the message being assembled; sized to 1024 in listenToIncomingData, and
     * readBufferPosition is the next free index.
     */
    byte[] readBuffer;
    int readBufferPosition;

    private static final String TAG = "MainActivity";
    /**
     * Set by the exit dialog; the next disconnect broadcast then finishes the activity.
     */
    private boolean backButtonPressed = false;

    /**
     * Created in listenToIncomingData on the main thread, so the runnables the reader posts run
     * where views may be touched.
     */
    Handler myHandler;
    private Thread listeningThread;
    /**
     * Volatile because the main thread writes it and the reader thread's loop reads it.
     */
    volatile boolean stopListening;
    BufferedReader myBufferReader;

    Toast t;
    MediaPlayer mp;

    Toolbar toolbar;
    ToggleButton tbLight, tbTelevision, tbFan;
    SeekBar seekPWM1, seekPWM2;
    TextView tvOnOffControl, tvPWM1Control, tvPWM2Control, tvWriteOnLCD, tvRoomTemp,
            tvSwitchesStatus, tvLight, tvTelevision, tvFan, tvSw1, tvSw2, tvSw3,
            tvSwitch1, tvSwitch2, tvSwitch3, tvTemperature, tvPWM1, tvPWM2;
    EditText etLcd;
    Button btnSendToLCD;

    InterstitialAd interstitialAd;
    AdView adView;

    // Suppresses the "No Connection Found" toast while the controls are being reset
    boolean resetting = false;

    // To know if the disconnect option is pressed in the interstitial ad for resources cleaning
    boolean isClosingConnection = false;

    // To know if the connection btn is pressed in the interstitial ad to connect to another module
    boolean isConnectBtnClicked = false;


    /**
     * Registered in onCreate for both ACL actions and unregistered in onDestroy.
     */
    BroadcastReceiver bluetoothConnectionReceiver;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar(toolbar = findViewById(R.id.toolbar));
        changeFontForToolbarTitle(toolbar); //change the font of the toolbar title


        tvOnOffControl = findViewById(R.id.tvOnOffControl);
        tvPWM1Control = findViewById(R.id.tvPWM1Control);
        tvPWM2Control = findViewById(R.id.tvPWM2Control);
        tvWriteOnLCD = findViewById(R.id.tvWriteOnLCD);
        tvRoomTemp = findViewById(R.id.tvRoomTemp);
        tvSwitchesStatus = findViewById(R.id.tvSwitchesStatus);
        tvLight = findViewById(R.id.tvLight);
        tvTelevision = findViewById(R.id.tvTelevision);
        tvFan = findViewById(R.id.tvFan);

        tbLight = findViewById(R.id.tbLight);
        tbTelevision = findViewById(R.id.tbTelevision);
        tbFan = findViewById(R.id.tbFan);
        seekPWM1 = findViewById(R.id.seekPWM1);
        seekPWM2 = findViewById(R.id.seekPWM2);


        etLcd = findViewById(R.id.etLcd);
        btnSendToLCD = findViewById(R.id.btnSendToLCD);

        tvTemperature = findViewById(R.id.tvTemperature);
        tvSwitch1 = findViewById(R.id.tvSwitch1);
        tvSwitch2 = findViewById(R.id.tvSwitch2);
        tvSwitch3 = findViewById(R.id.tvSwitch3);
        tvSw1 = findViewById(R.id.tvSw1);
        tvSw2 = findViewById(R.id.tvSw2);
        tvSw3 = findViewById(R.id.tvSw3);
        tvPWM1 = findViewById(R.id.tvPWM1);
        tvPWM2 = findViewById(R.id.tvPWM2);

        tvTemperature.setText(". . . . .");

        adjustSwitchesStatusInTable();

        initTypeFace(); // assign the custom fonts to views
        disableControls(); // until a module connects



        ////////////////////////////  Bluetooth Broadcast Receiver  ////////////////////////////////////////

        bluetoothConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the module's own link counts; other devices, such as a headset, are ignored.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Before any module is picked, bluetoothModuleAddress is null, equals(null) is
                // false, and every broadcast is dropped here.
                if (device == null || !device.getAddress().equals(bluetoothModuleAddress))
                    return;

                // When a device is connected (bluetoothModule is null when its socket failed)
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && bluetoothModule != null) {
                    MyToast.show("Connected Successfully to\n" + bluetoothModuleAddress);
                    enableControls(); // after connection is established successfully

                    // The reset runs after enableControls, so each toggle or seek bar it moves
                    // sends its off or zero frame over the new link. sendInitialControlSignals
                    // then follows those frames.
                    resetControls();
                    sendInitialControlSignals();
                }
                // When a device is disconnected
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    MyToast.show("Connection Lost");
                    closeConnection(); // the link is down: release the socket and streams
                    // closeConnection has already run, so the reset's writes hit the closed stream
                    // and throw; the resetting flag keeps those failures from showing toasts.
                    resetControls();
                    disableControls();


                    // In case the back button is pressed, close the activity
                    if (backButtonPressed) {
                        // The Handler is created on the main thread, and the exit is posted 500 ms
                        // later. finish() is followed by System.exit(0), which ends the whole
                        // process.
                        new Handler().postDelayed(new Runnable() { // Delay the exit
                            @Override
                            public void run() {
                                finish();
                                System.exit(0);
                            }
                        }, 500);

                    }
                }
            }
        };

        // Both filters go to the same receiver object; the single unregisterReceiver in onDestroy
        // removes both.
        IntentFilter connectionFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectionFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(bluetoothConnectionReceiver, connectionFilter);
        registerReceiver(bluetoothConnectionReceiver, disconnectionFilter);


        ////////////////////////////  Toggle Buttons Button Click Listeners  ///////////////////////////
        tbLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each command goes out as three separate writes: '*', a letter, '%'. Light uses
                // 'a' for on and 'b' for off. setChecked(false) in resetControls also lands here
                // when a toggle was on.
                if (isChecked) { // if it is pressed on
                    sendData("*");
                    sendData("a");
                    sendData("%");
                }
                else { // if it is pressed off
                    sendData("*");
                    sendData("b");
                    sendData("%");
                }

            }
        });

        tbTelevision.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same three-write frame, with 'c' for on and 'd' for off.
                if (isChecked) { // if it is pressed on
                    sendData("*");
                    sendData("c");
                    sendData("%");
                }
                else { // if it is pressed off
                    sendData("*");
                    sendData("d");
                    sendData("%");
                }
            }
        });

        tbFan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same three-write frame, with 'e' for on and 'f' for off.
                if (isChecked) { // if it is pressed on
                    sendData("*");
                    sendData("e");
                    sendData("%");
                }
                else { // if it is pressed off
                    sendData("*");
                    sendData("f");
                    sendData("%");
                }
            }
        });


        ////////////////////////////  LCD Button Click Listener  ///////////////////////////////////////
        btnSendToLCD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the edit text is not empty
                if (etLcd.getText().toString().trim().length() != 0) {

                    // '$' opens an LCD frame; the characters and the closing ';' follow in the
                    // posted runnable.
                    sendData("$");

                    // Send the string character by character..
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0 ; i < etLcd.getText().toString().trim().length() ; i++) {
                                sendData("" + etLcd.getText().toString().trim().charAt(i));
                            }
                            sendData(";");
                        }
                    }, 5);
                }

            }
        });


        seekPWM1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so setProgress in resetControls also sends. The frame
                // is "~a" plus the value plus ';'; for example, progress 42 sends "~a42;".
                pwm1Value = progress;
                tvPWM1.setText(pwm1Value + "%");
                sendData("~a" + progress + ";" );

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        seekPWM2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same frame as the first seek bar with prefix "~b"; for example, 7 sends "~b7;".
                pwm2Value = progress;
                tvPWM2.setText(pwm2Value + "%");
                sendData("~b" + progress + ";" );

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        ///////////////////////////// AdMob Initialization //////////////////////////////////////////////

        // Banner Ad
        adView = findViewById(R.id.adView);
        // A fresh request loads the banner; its listener below only logs the lifecycle events.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "Banner Ad is loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "Fail to load Banner Ad");

            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "Banner Ad is closed");
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "Banner Ad is opened");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG, "Banner Ad left application");
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "Banner Ad is clicked");
            }
        });


        // Interstitial Ad
        interstitialAd = new InterstitialAd(getApplicationContext());
        // The ad unit id comes from a string resource; the first load starts at once, so the menu
        // may find the ad ready.
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_real));
        interstitialAd.loadAd(getNewInterstitial());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The flags are cleared before acting, so a later ad close runs nothing. A
                // disconnect closes the socket here, and a connect opens the device list here,
                // after the user has dismissed the ad.
                if (isClosingConnection) {
                    isClosingConnection = false;
                    closeConnection();
                }
                else if (isConnectBtnClicked) {
                    isConnectBtnClicked = false;
                    Intent intent = new Intent(getApplicationContext(), DevicesListActivity.class);
                    MainActivity.this.startActivityForResult(intent, CONNECT_TO_BLUETOOTH_DEVICE);
                }

                // Reloading after every close keeps an ad ready for the next menu use. Until it
                // loads, isLoaded() is false and the menu acts at once.
                interstitialAd.loadAd(getNewInterstitial()); // Load a new ad


            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d(TAG, "Interstitial Ad Failed: " + errorCode);
            }

            @Override
            public void onAdLoaded() {

            }
        });


    } // end of onCreate()



    ////////////////////////////  AdMob Interstitial Ad Functions  /////////////////////////////////////

    public AdRequest getNewInterstitial() {
        // Every load uses a new default request with no extra targeting.
        return new AdRequest.Builder().build();
    }

    public void displayInterstitial(InterstitialAd interstitial) {
        // Does nothing when no ad is loaded. Both callers check isLoaded() first, so a
        // deferred-action flag is set only when the ad will show.
        if (interstitial.isLoaded())
            interstitial.show();
    }


    //////////////////////// Connect to HC-05 Module Function  /////////////////////////////////////////
    private void connectToBluetoothModule(String address) {
        // closeConnection also sets stopListening and interrupts the old reader, so that thread
        // does not keep polling once a new stream is assigned.
        closeConnection(); // a previous connection, if any, is closed first
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothModule = bluetoothAdapter.getRemoteDevice(address);

        try {
            // On failure bluetoothModule is nulled, so onActivityResult starts no reader and the
            // receiver ignores a connect broadcast.
            bluetoothSocket = createBluetoothSocket(bluetoothModule);
        }
        catch (IOException e) {
            MyToast.show("Fatal Error! Unable to Create Socket..");
            bluetoothModule = null; // not connected
            return;
        }

        bluetoothAdapter.cancelDiscovery(); // Cancel discovery before connecting
        // Called from onActivityResult on the main thread, so the interface does not respond while
        // connect() waits.
        try {
            // connect() blocks until the link is up or fails. If it fails, the socket is closed
            // and the user is told.
            bluetoothSocket.connect(); // Connecting...
        }
        catch (IOException e) {
            try {
                bluetoothSocket.close();
            }
            catch (IOException supressedException) {}
            MyToast.show("Unable to Connect to\n" + address);
            bluetoothModule = null; // not connected
            return;

        }

        // create the output and input streams for data sending and receiving
        try {
            // Errors fetching either stream are ignored, and the field keeps whatever value it
            // held before.
            outStream = bluetoothSocket.getOutputStream();
        }
        catch (IOException e) {
        }

        try {
            inStream = bluetoothSocket.getInputStream();
        }
        catch (IOException e) {
        }


    }

    /////////////////// Function to create Bluetooth Connection to the Socket //////////////
    private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        // This only creates the socket; the link is opened later by connect() in
        // connectToBluetoothModule.
        return device.createRfcommSocketToServiceRecord(MY_UUID);
    }


    private void sendData(String inputString) {
        // Converting the input string into bytes
        byte[] msgBuffer = inputString.getBytes();
        try {
            // outStream is null only before the first connection. After closeConnection the closed
            // stream throws, and the catch handles that. Either way, the toast is skipped while
            // resetting is true.
            if (outStream != null)
                outStream.write(msgBuffer);
            else if (!resetting)
                MyToast.show("No Connection Found");
        } catch (IOException e) {
            if (!resetting)
                MyToast.show("No Connection Found");
        }
    }

    ////////////////// Receive data method ////////////////////////////////////////////////////////////
    // This thread will listen to the signals that come from the mc
    private void listenToIncomingData() {
        // The Handler binds to the calling thread, which is the main thread here, because
        // onActivityResult calls this method.
        myHandler = new Handler();
        readBuffer = new byte[1024];
        // Starting at position 0 drops any partial message left from an earlier connection.
        readBufferPosition = 0;
        // Cleared so the new loop runs; connectToBluetoothModule's closeConnection had set it to
        // true.
        stopListening = false;

        listeningThread = new Thread(new Runnable() {
            public void run()
            {
                // Polls available() without sleeping. The loop ends on interrupt, on
                // stopListening, or on an IOException.
                while(!Thread.currentThread().isInterrupted() && !stopListening)
                {
                    try
                    {
                        int bytesAvailable = inStream.available();

                        if (bytesAvailable > 0)
                        {
                            byte[] packetBytes = new byte[bytesAvailable];
                            inStream.read(packetBytes);

                            for(int i=0;i<bytesAvailable;i++)
                            {
                                byte b = packetBytes[i];

                                // Example: bytes "!23;" buffer "!23". On ';' those 3 bytes become
                                // the string "!23", which is posted, and the temperature shows 23
                                // followed by a superscript o and C.
                                if(b == endOfData)
                                {
                                    byte[] encodedBytes = new byte[readBufferPosition];
                                    System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                    final String dataReceived = new String(encodedBytes, "US-ASCII");
                                    // The position is reset before posting, and dataReceived is a
                                    // separate final string, so the reader can refill readBuffer
                                    // while the UI runnable is pending.
                                    readBufferPosition = 0;

                                    myHandler.post(new Runnable()
                                    {
                                        public void run() {
                                            try {
                                                // An empty message (two terminators in a row) throws
                                                // on charAt(0), and the catch below swallows it.
                                                // Messages starting with any other character, or
                                                // unknown '#' texts, change nothing.
                                                if (dataReceived.charAt(0) == '!') {
                                                    tvTemperature.setText(Html.fromHtml(dataReceived.substring(1) + " <sup><small>o</small></sup>C"));
                                                } else if (dataReceived.charAt(0) == '#') { // MC informs me about the incoming status of the sensors
                                                    // The text after '#' must match exactly; for
                                                    // example, "#Switch2 Pressed;" selects the second
                                                    // branch below.
                                                    if (dataReceived.substring(1).equals("Switch1 Pressed")) {
                                                        tvSwitch1.setText("Pressed");
                                                        tvSwitch1.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.holo_red_dark));
                                                        tvSwitch1.setTextColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.white));
                                                        adjustSwitchesStatusInTable(); // to make the table border black
                                                        // highlightSwitchPressed replaces the background
                                                        // just set with a red filled shape and white text,
                                                        // so this is what the pressed cell finally shows.
                                                        highlightSwitchPressed(tvSwitch1);
                                                    } else if (dataReceived.substring(1).equals("Switch1 Released")) {
                                                        tvSwitch1.setText("Released");
                                                        tvSwitch1.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.white));
                                                        tvSwitch1.setTextColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.black));
                                                        adjustSwitchesStatusInTable();
                                                    } else if (dataReceived.substring(1).equals("Switch2 Pressed")) {
                                                        tvSwitch2.setText("Pressed");
                                                        tvSwitch2.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.holo_red_dark));
                                                        tvSwitch2.setTextColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.white));
                                                        adjustSwitchesStatusInTable();
                                                        highlightSwitchPressed(tvSwitch2);
                                                    } else if (dataReceived.substring(1).equals("Switch2 Released")) {
                                                        tvSwitch2.setText("Released");
                                                        tvSwitch2.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.white));
                                                        tvSwitch2.setTextColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.black));
                                                        adjustSwitchesStatusInTable();
                                                    } else if (dataReceived.substring(1).equals("Switch3 Pressed")) {
                                                        tvSwitch3.setText("Pressed");
                                                        tvSwitch3.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.holo_red_dark));
                                                        tvSwitch3.setTextColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.white));
                                                        adjustSwitchesStatusInTable();
                                                        highlightSwitchPressed(tvSwitch3);
                                                    } else if (dataReceived.substring(1).equals("Switch3 Released")) {
                                                        tvSwitch3.setText("Released");
                                                        tvSwitch3.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.white));
                                                        tvSwitch3.setTextColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.black));
                                                        adjustSwitchesStatusInTable();
                                                    }

                                                }
                                            } catch (Exception e) {}
                                        }
                                    });
                                }
                                else if (readBufferPosition < readBuffer.length)
                                {
                                    readBuffer[readBufferPosition++] = b;
                                }
                            }
                        }
                    }

                 catch (IOException ex)
                {
                    // A failed read, such as on a stream closed by closeConnection, ends this
                    // reader for good; a new connection starts a new thread.
                    stopListening = true;
                }
            }
            }
        });

        listeningThread.start();

    }


    //This method is used to override the back button to display an alert dialog before exiting
    @Override
    public void onBackPressed() {
        // The dialog decides whether to exit; the default back behaviour is not called.
        showAlertMessage("EXIT", "Do you want to exit?", "Yes", "No");
    }

    ////////////////// This method will be called when the user closes
    //////////////////  the devices list activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CONNECT_TO_BLUETOOTH_DEVICE) {
            if (resultCode == RESULT_OK) { // If the user made a choice from the list
                Bundle extras = data.getExtras();
                // The address is stored before connecting, so the ACL_CONNECTED broadcast that
                // follows passes the receiver's address check.
                bluetoothModuleAddress = extras.getString(DevicesListActivity.EXTRA_DEVICE_ADDRESS);
                connectToBluetoothModule(bluetoothModuleAddress); // Try to connect to the selected module
                // The reader starts only when the socket connected, so inStream belongs to a live
                // link.
                if (bluetoothModule != null) // null when the connection failed
                    listenToIncomingData(); // Listen to the signals that come from the mc
            }
        }

    }


    ///////////////// This method will be called when HC-05 module is disconnected ////////////////////////

    private  void closeConnection() {
        Log.d(TAG, "Closing Connection");

        if (bluetoothSocket !=null)
        {
            try {bluetoothSocket.close();}
            catch (IOException e) {
                Log.d(TAG, "Unable to close socket");
            }
            // Only the socket reference is cleared; the stream fields keep their closed objects,
            // so bluetoothModule is what marks the link as down.
            bluetoothSocket = null;
        }

        if (inStream !=null)
        {
            try {inStream.close();}
            catch (IOException e) {
                Log.d(TAG, "Unable to close input stream");
            }
        }

        if (outStream !=null)
        {
            try {outStream.close();}
            catch (IOException e) {
                Log.d(TAG, "Unable to close output stream");
            }
        }

        // The reader loop exits at its next check, even if a new connection has cleared
        // stopListening again. A read that fails on the closed stream also sets this.
        stopListening = true;
        if (listeningThread != null)
            listeningThread.interrupt();
        // The disconnect menu, the exit dialog and the receiver's connect branch all read this
        // null as "not connected".
        bluetoothModule = null;

    }


    // Send a signal to the microcontroller to print a welcome message on the LCD
    private void sendInitialControlSignals() {
        // These are two separate writes, sent after resetControls in the connect broadcast, so
        // they follow the reset frames.
        sendData("Lz");
        sendData("TDemo Works;");
    }




    ///////////////// This method is to initialize the typeface for custom fonts used /////////////////
    private void initTypeFace() {

        // The font is loaded once and shared by every label, the LCD button and the value views.
        Typeface textFont = Typeface.createFromAsset(getAssets(), "fonts/Komika_display.ttf");

        tvOnOffControl.setTypeface(textFont);
        tvPWM1Control.setTypeface(textFont);
        tvPWM2Control.setTypeface(textFont);
        tvWriteOnLCD.setTypeface(textFont);
        tvRoomTemp.setTypeface(textFont);
        tvSwitchesStatus.setTypeface(textFont);
        tvLight.setTypeface(textFont);
        tvTelevision.setTypeface(textFont);
        tvFan.setTypeface(textFont);
        tvSw1.setTypeface(textFont);
        tvSw2.setTypeface(textFont);
        tvSw3.setTypeface(textFont);

        btnSendToLCD.setTypeface(textFont);

        tvSwitch1.setTypeface(textFont);
        tvSwitch2.setTypeface(textFont);
        tvSwitch3.setTypeface(textFont);
        tvTemperature.setTypeface(textFont);
        tvPWM1.setTypeface(textFont);
        tvPWM2.setTypeface(textFont);
    }


    ///////////// To make the border of the tables visible and black //////////////////
    void adjustSwitchesStatusInTable() {
        // One stroked rectangle, 7 px wide and black, is shared as the background of the three
        // switch name labels, drawing their table borders.
        ShapeDrawable sd = new ShapeDrawable( new RectShape());
        sd.getPaint().setStyle( Paint.Style.STROKE);
        sd.getPaint().setColor( Color.BLACK);
        sd.getPaint().setStrokeWidth( 7);
        tvSw1.setBackground( sd);
        tvSw2.setBackground( sd);
        tvSw3.setBackground( sd);
    }

    /**
     * Sets a new red filled shape and white text on the given cell, overriding any background set
     * just before.
     */
    void highlightSwitchPressed(TextView sw) {
        ShapeDrawable sd = new ShapeDrawable( new RectShape());
        sd.getPaint().setStyle( Paint.Style.FILL);
        sd.getPaint().setColor( Color.RED);
        sw.setBackground(sd);
        sw.setTextColor(Color.WHITE);
    }


    /**
     * Called at start-up and on every disconnect; enableControls is called only from the connect
     * broadcast.
     */
    void disableControls() {

        tbLight.setEnabled(false);
        tbTelevision.setEnabled(false);
        tbFan.setEnabled(false);
        seekPWM1.setEnabled(false);
        seekPWM2.setEnabled(false);
        btnSendToLCD.setEnabled(false);
        etLcd.setEnabled(false);

    }

    void enableControls() {
        tbLight.setEnabled(true);
        tbTelevision.setEnabled(true);
        tbFan.setEnabled(true);
        seekPWM1.setEnabled(true);
        seekPWM2.setEnabled(true);
        btnSendToLCD.setEnabled(true);
        etLcd.setEnabled(true);
    }



    ///////////////// Function to display an alert dialog /////////////////////////////////////
    public void showAlertMessage(String title, String body, String positive, String negative) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(body);

        alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // If connected, the socket is closed and the exit waits for the disconnect
                // broadcast, which finishes 500 ms later because this flag is set. If not
                // connected, the app exits at once.
                backButtonPressed = true;
                // The reader is stopped before anything closes, so its loop exits on its next
                // check.
                stopListening = true;

                // Check if bluetooth is connected
                if (bluetoothModule != null && inStream !=null && outStream != null) {
                    closeConnection();
                }
                else {
                    finish();
                    System.exit(0);
                }
            }
        });

        alertDialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is not cancelable, so only these two buttons dismiss it.
                dialog.cancel();
            }
        });

        alertDialog.show();
    }




    void resetControls() {

        // While true, sendData shows no toasts for the frames that the checked-change and progress
        // listeners send during the reset below.
        resetting = true;

        tbLight.setChecked(false);
        tbTelevision.setChecked(false);
        tbFan.setChecked(false);
        // Moving the bars back to 0 runs their listeners, which also set the labels to "0%".
        seekPWM1.setProgress(0);
        seekPWM2.setProgress(0);
        tvTemperature.setText(". . . . .");
        tvSwitch1.setText("Released");
        tvSwitch2.setText("Released");
        tvSwitch3.setText("Released");
        tvSwitch1.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.white));
        tvSwitch1.setTextColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.black));
        tvSwitch2.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.white));
        tvSwitch2.setTextColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.black));
        tvSwitch3.setBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.white));
        tvSwitch3.setTextColor(ContextCompat.getColor(MyApplication.getContext(), android.R.color.black));
        // The LCD text box is cleared, so an old message is not resent by mistake.
        etLcd.setText("");
        adjustSwitchesStatusInTable();

        resetting = false;
    }



    ///////////////// Function to play a sound resource ///////////////////
    public void playSoundResource(int soundResourceName) {
        // The previous player is released first, so at most one MediaPlayer is held at a time.
        if (mp != null)
            mp.release();
        mp = MediaPlayer.create(getApplicationContext(), soundResourceName);
        mp.start();

    }




    ///////////////// Function to change the font of toolbar's title //////////////////////////////
    private void changeFontForToolbarTitle(Toolbar toolbar){
        // The toolbar holds image buttons as well as text views, so each child's type is checked
        // before it is cast.
        int childCount = toolbar.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = toolbar.getChildAt(i);

            //there are some image buttons on the toolbar too, so make sure you get the textview
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                //if it has the title string the set typeface
                if(tv.getText().equals(toolbar.getTitle())) {
                    tv.setTypeface(Typeface.createFromAsset(getAssets() ,"fonts/Geometry_Soft_Pro-Bold_N.otf"));
                }
            }
        }
    }

    ///////////////// Function for creating the options menu from xml //////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }


    ///////////// Function to handle clicks on the options menu items /////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // With an ad ready, the device list opens from onAdClosed; otherwise it opens at once.
        if (id == R.id.menuConnect) {
            if (interstitialAd.isLoaded()) {
                isConnectBtnClicked = true;
                displayInterstitial(interstitialAd);
            }
            else {
                Intent intent = new Intent(getApplicationContext(), DevicesListActivity.class);
                MainActivity.this.startActivityForResult(intent, CONNECT_TO_BLUETOOTH_DEVICE);
            }
        }

        if (id == R.id.menuDisconnect) {
            // The same three-field test as the exit dialog; if any field is null, only a toast is
            // shown.
            if (bluetoothModule != null && inStream !=null && outStream != null) {
                // The reader is stopped before the ad shows. The socket itself is closed when the ad
                // closes, or at once when no ad is loaded.
                stopListening = true;
                if (interstitialAd.isLoaded()) {
                    isClosingConnection = true;
                    displayInterstitial(interstitialAd);
                }
                else
                    closeConnection();
            }
            else
                MyToast.show("No Connection Found");
        }

        // Returns true for every item, including ones not handled above.
        return true;
    }
    ///////////////////////////////////////// End of Options Menu /////////////////////////////////////////////





    ///////////////// The following override functions are for AdView //////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPause() {
        // The ad is paused before the activity pauses and resumed before super.onResume.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed before the receiver and the connection are released.
        if (adView != null)
            adView.destroy();

        // One call removes the receiver for both ACL filters registered in onCreate.
        unregisterReceiver(bluetoothConnectionReceiver);
        // Runs even when never connected; every step inside is guarded by a null check.
        closeConnection(); // release the socket, its streams and the reader
        super.onDestroy();
    }
}
