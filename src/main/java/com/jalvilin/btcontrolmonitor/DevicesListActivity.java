/*
 * Shows a portrait window, smaller than the screen, that lists bonded Bluetooth devices as
 * "name\naddress" rows, and adds rows for devices found by a scan started from the scan button.
 * onCreate looks up the default adapter and asks the user to turn Bluetooth on when it is off. It
 * also registers the ACTION_FOUND receiver and fills the list, and onDestroy cancels discovery and
 * unregisters that receiver. Picking a row hands the row's trailing address back to the calling
 * activity under EXTRA_DEVICE_ADDRESS with RESULT_OK. Leaving any other way keeps the
 * RESULT_CANCELED set at startup.
 */
package com.jalvilin.btcontrolmonitor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

public class DevicesListActivity extends Activity {

    private BluetoothAdapter myBluetoothAdapter;
    private ArrayAdapter<String> pairedDeviceArrayAdapter;
    private int ENABLE_BLUETOOTH=1;
    public static String EXTRA_DEVICE_ADDRESS="device_address";
    TextView tvTitlePairedDevices;
    private ListView listViewPairedDevices;
    TextView txtViewConnecting;
    Button btnScanForDevices;
    Toast toast;

    @Override
    //对蓝牙模块进行配置
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Window features must be requested before setContentView below, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The window takes 90% of the screen width and 70% of its height; for example, a 1080x2400
        // display gives 972x1680 pixels.
        int screenWidth = (int) (dm.widthPixels * 0.9);
        int screenHeight=(int)(dm.heightPixels*0.7);

        setContentView(R.layout.activity_devices_list);
        getWindow().setLayout(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This call replaces the wrap-content height set just above, so the window ends up at the
        // fixed 70% height.
        getWindow().setLayout(screenWidth,screenHeight);


        txtViewConnecting=findViewById(R.id.connecting);
        listViewPairedDevices=findViewById(R.id.paired_devices);
        btnScanForDevices=findViewById(R.id.btnScan);
        tvTitlePairedDevices=findViewById(R.id.title_paired_devices);

        initTypeFace();
        // Must run before the adapter code below because it sets myBluetoothAdapter, which the
        // null checks and getBondedDevices rely on.
        checkBluetoothConnection();

        tvTitlePairedDevices.setPaintFlags(tvTitlePairedDevices.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Default result, so a back press or any exit other than a row click reports cancellation
        // to the caller.
        setResult(RESULT_CANCELED);
        pairedDeviceArrayAdapter=new ArrayAdapter<String>(getApplicationContext(), R.layout.bluetooth_device_name);
        listViewPairedDevices.setAdapter(pairedDeviceArrayAdapter);

        listViewPairedDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                txtViewConnecting.setText("Connecting...");
                txtViewConnecting.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Komika_display.ttf"));
                String info = ((TextView) v).getText().toString();
                // A Bluetooth address is 17 characters (six hex pairs joined by colons), so the
                // last 17 characters of a row such as "Sensor\n00:11:22:33:44:55" are exactly the
                // address.
                String address = info.substring(info.length() - 17);

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

                // Set result and finish this Activity
                DevicesListActivity.this.setResult(RESULT_OK, intent);
                finish();
            }

        });//监听查找按钮事件
        btnScanForDevices.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (myBluetoothAdapter == null)
                    return; // no Bluetooth: nothing to scan with
                tvTitlePairedDevices.setVisibility(View.INVISIBLE);
                // This also clears the bonded rows, so after a scan the list holds only devices
                // the receiver reports.
                pairedDeviceArrayAdapter.clear();
                myBluetoothAdapter.startDiscovery();

                toast=Toast.makeText(getApplicationContext(),"Scanning ...",Toast.LENGTH_SHORT);
                toast.show();
            }
        });//注册广播接收器
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered before the early return below, so the unregister in onDestroy always has a
        // matching registration even without an adapter.
        registerReceiver(FoundReceiver, filter);

        // No adapter means no Bluetooth: the toast has been shown and there is nothing to list.
        if (myBluetoothAdapter == null)
            return;

        Set<BluetoothDevice> pairedDevice = myBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevice.size() > 0) {
            tvTitlePairedDevices.setVisibility(View.VISIBLE);
            for(BluetoothDevice device : pairedDevice) {
                pairedDeviceArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
        else {
            String noDevices = getResources().getText(R.string.none_paired).toString();
            pairedDeviceArrayAdapter.add(noDevices);
        }
    }//重写onResume方法
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the foreground: the list and title that
        // onCreate set stay, only the "Connecting..." text is hidden.
        txtViewConnecting.setVisibility(View.INVISIBLE);
    }//连接蓝牙及错误提示
    private void checkBluetoothConnection(){
        myBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        if(myBluetoothAdapter==null) {
            toast=Toast.makeText(getApplicationContext(),"Fatal Error\n"+"Device Doesnot Support Bluetooth",Toast.LENGTH_SHORT);
            toast.show();
        }
        else{
            if(!myBluetoothAdapter.isEnabled()) {
                // turn the bluetooth on
                Intent bluetoothOn=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer comes back through onActivityResult with ENABLE_BLUETOOTH as
                // the request code.
                startActivityForResult(bluetoothOn,ENABLE_BLUETOOTH);
            }
        }
    }//重写onActivityResult()方法
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode==ENABLE_BLUETOOTH){
        }
    }//BroadCast Receiver
    /**
     * Adds each discovered device as a row in the same "name\naddress" format the click handler
     * parses. It also shows the title again, which the scan button had hidden.
     */
    private BroadcastReceiver FoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // when discover a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // get the BluetoothDevice object from the intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // add the name and address to the adapter
                pairedDeviceArrayAdapter.add(device.getName()+"\n"+device.getAddress());

                pairedDeviceArrayAdapter.notifyDataSetChanged();

                tvTitlePairedDevices.setVisibility(View.VISIBLE);
                tvTitlePairedDevices.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Komika_display.ttf"));
            }
        }
    };
    //重写onDestroy()方法
    protected void onDestroy(){
        super.onDestroy();
        if(myBluetoothAdapter!=null){
            //cancel the device discovery
            myBluetoothAdapter.cancelDiscovery();
        }
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as this
        // Activity.
        unregisterReceiver(FoundReceiver);
    }
    //从外部资源文件中获取字体并设置UI元素的字体样式
    private void initTypeFace() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Komika_display.ttf");
        btnScanForDevices.setTypeface(typeface);
    }
    @Override
    public void onBackPressed() {
        // Cancels a scanning or error toast that is still showing, so it does not outlast the
        // closed window.
        if (toast != null)
            toast.cancel();
        super.onBackPressed(); //核心实现，关闭窗口必备
    }
}
