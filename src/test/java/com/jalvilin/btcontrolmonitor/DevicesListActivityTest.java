/*
 * Robolectric tests of the device picker. Each test seeds the shadow Bluetooth adapter's enabled
 * state and bonded devices, then builds DevicesListActivity and reads back its paired_devices
 * list, the title visibility, toasts and the activity result. The seeding has to come before
 * setup(), because the list is checked straight after it. A row is expected to hold the device
 * name, a newline, then the address.
 */
package com.jalvilin.btcontrolmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DevicesListActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // The default adapter is the same one the activity reads, so shadow settings made here
        // reach it; it starts enabled, and the Bluetooth-off test switches it off again before
        // building.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * The shadow makes a remote device with any name and address, with no radio involved.
     */
    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Bonded devices must be set before setup() builds the activity; with no arguments the bonded
     * set is empty.
     */
    private Activity startWithPaired(BluetoothDevice... paired) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        return Robolectric.buildActivity(DevicesListActivity.class).setup().get();
    }

    /**
     * Reads the rows through the list's adapter, so getItem gives each row's display string.
     */
    private static ListAdapter rows(Activity activity) {
        return ((ListView) activity.findViewById(R.id.paired_devices)).getAdapter();
    }

    @Test
    public void pairedDevicesAreListedUnderTheTitle() {
        Activity activity = startWithPaired(device("HC-05", ADDRESS));

        assertEquals(1, rows(activity).getCount());
        assertEquals("HC-05\n" + ADDRESS, rows(activity).getItem(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_paired_devices).getVisibility());
    }

    @Test
    public void noPairedDevicesShowsNonePaired() {
        Activity activity = startWithPaired();

        // An empty bonded set still gives one row, the none_paired text, and the title is hidden
        // rather than shown over it.
        assertEquals(1, rows(activity).getCount());
        assertEquals(activity.getString(R.string.none_paired), rows(activity).getItem(0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.title_paired_devices).getVisibility());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        Activity activity = startWithPaired();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void noBluetoothShowsTheErrorAndScanDoesNothing() {
        // The activity is built directly here because no bonded devices matter when Bluetooth is
        // unsupported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity activity = Robolectric.buildActivity(DevicesListActivity.class).setup().get();

        assertEquals("Fatal Error\nDevice Doesnot Support Bluetooth", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnScan).performClick();
        // A scan click without Bluetooth is expected to leave the list empty, without even the
        // none_paired row.
        assertEquals(0, rows(activity).getCount());
    }

    @Test
    public void scanEmptiesTheListAndAddsEachFoundDevice() {
        Activity activity = startWithPaired(device("HC-05", ADDRESS));

        activity.findViewById(R.id.btnScan).performClick();
        // Scanning first clears the bonded row, so each found device starts a fresh list.
        assertEquals(0, rows(activity).getCount());
        assertTrue(adapter.isDiscovering());
        assertEquals("Scanning ...", ShadowToast.getTextOfLatestToast());

        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("Module", "AA:BB:CC:DD:EE:FF")));
        // sendBroadcast only queues delivery; idling the main looper runs the activity's receiver
        // before the row is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows(activity).getCount());
        assertEquals("Module\nAA:BB:CC:DD:EE:FF", rows(activity).getItem(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_paired_devices).getVisibility());
    }

    @Test
    public void tappedRowReturnsItsAddress() {
        Activity activity = startWithPaired(device("HC-05", ADDRESS));
        ListView list = activity.findViewById(R.id.paired_devices);

        // performItemClick needs a row view, so the adapter builds the view for row 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ADDRESS, shadowOf(activity).getResultIntent()
                .getStringExtra(DevicesListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void leavingWithoutAPickIsCanceled() {
        Activity activity = startWithPaired(device("HC-05", ADDRESS));

        // Leaving without tapping a row is expected to end with RESULT_CANCELED.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
