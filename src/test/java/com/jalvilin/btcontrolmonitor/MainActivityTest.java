/*
 * Robolectric tests of the control screen. connect() picks an address as if the device list
 * returned it, then sends the link-up broadcast. The tests then check the bytes the module
 * receives through the shadow socket's output sink, and what the screen shows after data is fed to
 * the socket's input. They rely on the shadow device returning the same socket for the same
 * address and UUID, so the test and the activity share its streams. stopReader sets stopListening
 * after every test so the activity's reader thread does not outlive it.
 */
package com.jalvilin.btcontrolmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String OTHER = "AA:BB:CC:DD:EE:FF";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothSocket socket;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopReader() {
        // Asks the activity's reader thread to end so it does not keep reading a socket from a
        // finished test.
        activity.stopListening = true;
    }

    /** Connect from the menu, pick the module in the device list, and let Android say the link is up. */
    private void connect() throws Exception {
        // The socket is fetched before the pick so the test holds the one the activity will
        // connect and can read and feed it.
        socket = socketTo(ADDRESS);
        pick(ADDRESS);
        // The controls are expected to enable only on this broadcast for the picked address; the
        // failed-connect test shows that the broadcast alone, with no socket, does not enable
        // them.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, ADDRESS);
    }

    private void pick(String address) {
        // Delivers the result for the intent the menu just started, as if the user had tapped that
        // address in the list.
        shadowOf(activity).receiveResult(openDeviceList(), Activity.RESULT_OK,
                new Intent().putExtra(DevicesListActivity.EXTRA_DEVICE_ADDRESS, address));
    }

    private static BluetoothSocket socketTo(String address) throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(MainActivity.MY_UUID);
    }

    private Intent openDeviceList() {
        shadowOf(activity).clickMenuItem(R.id.menuConnect);
        // Request code 1 is what the activity is expected to use for the device list.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicesListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        return started.intent;
    }

    private void broadcast(String action, String address) {
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** What the module has received since the last call. */
    private String sent() throws Exception {
        // available() counts the bytes written since the last read, and reading them drains the
        // sink, so each call returns only new output. For example, calling sent() right after
        // connect() discards "LzTDemo Works;".
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * The module sends messages; the app's reader thread posts each to the main looper, which runs
     * until the view shows what the last message sets.
     */
    private void receive(String messages, TextView view, String shown) throws Exception {
        // Bytes written to the feeder show up on the socket's input stream, which the activity's
        // reader thread consumes.
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(messages.getBytes(StandardCharsets.US_ASCII));
        feeder.flush();
        // Polls up to 500 times at 10 ms, about 5 s, and idles the main looper each round so the
        // posted updates run; it stops as soon as the view shows the expected text.
        for (int i = 0; i < 500 && !view.getText().toString().equals(shown); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(shown, view.getText().toString());
    }

    private void assertControlsEnabled(boolean enabled) {
        // These seven controls are expected to be disabled at start, after a failed connect and
        // after the link drops, and enabled while connected.
        assertEquals(enabled, activity.tbLight.isEnabled());
        assertEquals(enabled, activity.tbTelevision.isEnabled());
        assertEquals(enabled, activity.tbFan.isEnabled());
        assertEquals(enabled, activity.seekPWM1.isEnabled());
        assertEquals(enabled, activity.seekPWM2.isEnabled());
        assertEquals(enabled, activity.etLcd.isEnabled());
        assertEquals(enabled, activity.btnSendToLCD.isEnabled());
    }

    /**
     * The background casts fail with ClassCastException if the drawable type is wrong, which also
     * fails the test. Pressed is a red ShapeDrawable with white text; released is a white
     * ColorDrawable with black text.
     */
    private static void assertPressedLook(TextView cell, boolean pressed) {
        if (pressed) {
            assertEquals("Pressed", cell.getText().toString());
            assertEquals(Color.RED, ((ShapeDrawable) cell.getBackground()).getPaint().getColor());
            assertEquals(Color.WHITE, cell.getCurrentTextColor());
        } else {
            assertEquals("Released", cell.getText().toString());
            assertEquals(Color.WHITE, ((ColorDrawable) cell.getBackground()).getColor());
            assertEquals(Color.BLACK, cell.getCurrentTextColor());
        }
    }

    @Test
    public void startShowsTheControlScreenWithControlsDisabled() {
        assertEquals("BT Control Monitor", activity.toolbar.getTitle().toString());
        assertEquals("On/Off Control", activity.tvOnOffControl.getText().toString());
        assertEquals(". . . . .", activity.tvTemperature.getText().toString());
        assertEquals("Released", activity.tvSwitch1.getText().toString());
        // At start the cell is a black ShapeDrawable, not the white ColorDrawable used for a
        // released cell once status has arrived.
        assertEquals(Color.BLACK, ((ShapeDrawable) activity.tvSw1.getBackground()).getPaint().getColor());
        assertControlsEnabled(false);
    }

    @Test
    public void connectShowsTheInterstitialThenOpensTheDeviceList() {
        // The stub interstitial loads at once, so an ad is ready at start. Its show() opens and
        // closes at once, so the close handler opens the list and is expected to load a new ad.
        assertTrue(activity.interstitialAd.isLoaded());
        openDeviceList();
        // The flag is expected to be cleared once the list has opened after the ad closed.
        assertFalse(activity.isConnectBtnClicked);
        assertTrue("a new interstitial is loaded after the close", activity.interstitialAd.isLoaded());

        // A fresh interstitial has not loaded, so the activity must skip the ad and open the list
        // directly.
        activity.interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
        openDeviceList(); // none loaded: the list opens at once
    }

    @Test
    public void connectingToTheModuleEnablesControlsAndSendsTheWelcome() throws Exception {
        connect();

        assertTrue(socket.isConnected());
        assertEquals("Connected Successfully to\n" + ADDRESS, ShadowToast.getTextOfLatestToast());
        assertControlsEnabled(true);
        // The welcome text is the first thing written after the socket connects.
        assertEquals("LzTDemo Works;", sent());
    }

    @Test
    public void failedConnectToastsAndLeavesNoConnection() throws Exception {
        // Closing the socket before the activity uses it makes its connect() fail.
        socketTo(ADDRESS).close(); // the shadow's connect() then fails, as with a module out of range

        pick(ADDRESS);

        assertEquals("Unable to Connect to\n" + ADDRESS, ShadowToast.getTextOfLatestToast());
        // The link comes up but no socket was kept, so the controls must stay disabled and a
        // disconnect must find nothing.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, ADDRESS); // the link came up, the socket did not
        assertControlsEnabled(false);
        shadowOf(activity).clickMenuItem(R.id.menuDisconnect);
        assertEquals("No Connection Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyClosesTheConnection() throws Exception {
        connect();

        controller.destroy();
        assertFalse(socket.isConnected());
    }

    @Test
    public void switchesSendTheirOnAndOffLetters() throws Exception {
        connect();
        // Discards the welcome so only the switch output is compared.
        sent();

        activity.tbLight.performClick();
        activity.tbTelevision.performClick();
        activity.tbFan.performClick();
        // Each toggle is framed as '*', a letter, then '%'. Light, television and fan send a, c
        // and e when turned on, and b, d and f when the second click turns them off.
        assertEquals("*a%*c%*e%", sent());
        activity.tbLight.performClick();
        activity.tbTelevision.performClick();
        activity.tbFan.performClick();
        assertEquals("*b%*d%*f%", sent());
    }

    @Test
    public void slidersSendAndShowTheirPercentage() throws Exception {
        connect();
        sent();

        activity.seekPWM1.setProgress(45);
        activity.seekPWM2.setProgress(7);

        // A slider sends '~', its letter, the progress with no padding, then ';'. For example,
        // progress 45 on the first slider gives "~a45;" and 7 on the second gives "~b7;".
        assertEquals("~a45;~b7;", sent());
        assertEquals("45%", activity.tvPWM1.getText().toString());
        assertEquals("7%", activity.tvPWM2.getText().toString());
    }

    @Test
    public void lcdSendsTrimmedTextFramedAndNothingWhenBlank() throws Exception {
        connect();
        sent();

        activity.etLcd.setText("   ");
        activity.btnSendToLCD.performClick();
        // Waits past the 5 ms text delay to show that blank text sends nothing at all, not even
        // the '$'.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("", sent());

        activity.etLcd.setText(" Hi ");
        activity.btnSendToLCD.performClick();
        // The '$' goes out at once. The trimmed text and its ';' follow only after the main looper
        // is advanced 5 ms.
        assertEquals("$", sent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        assertEquals("Hi;", sent());
    }

    @Test
    public void temperatureMessageIsShownInCelsius() throws Exception {
        connect();

        // "!25;" is shown as "25 oC".
        receive("!25;", activity.tvTemperature, "25 oC");
    }

    @Test
    public void emptyAndUnknownMessagesAreIgnored() throws Exception {
        connect();

        // An empty message, one with no known prefix and an unknown switch number must be skipped.
        // The temperature comes last because its display shows that the earlier messages were
        // processed.
        receive(";Hello;#Switch9 Pressed;!30;", activity.tvTemperature, "30 oC");
        assertPressedLook(activity.tvSwitch1, false);
    }

    @Test
    public void switchStatusMessagesSetTheCells() throws Exception {
        connect();

        // Waits on the third cell because it is the last one the batch sets.
        receive("#Switch1 Pressed;#Switch2 Pressed;#Switch3 Pressed;", activity.tvSwitch3, "Pressed");
        assertPressedLook(activity.tvSwitch1, true);
        assertPressedLook(activity.tvSwitch2, true);
        assertPressedLook(activity.tvSwitch3, true);

        receive("#Switch1 Released;#Switch2 Released;#Switch3 Released;", activity.tvSwitch3, "Released");
        assertPressedLook(activity.tvSwitch1, false);
        assertPressedLook(activity.tvSwitch2, false);
        assertPressedLook(activity.tvSwitch3, false);
    }

    @Test
    public void disconnectClosesTheSocketAndConnectWorksAgain() throws Exception {
        connect();

        shadowOf(activity).clickMenuItem(R.id.menuDisconnect);

        // Disconnecting sets stopListening and closes the socket, after which the menu must open
        // the device list again.
        assertTrue(activity.stopListening);
        assertFalse(socket.isConnected());
        openDeviceList();
    }

    @Test
    public void disconnectWithNoAdLoadedClosesAtOnce() throws Exception {
        connect();
        // Replaces the loaded ad with an unloaded one, so the close runs at once instead of from
        // the ad's close callback.
        activity.interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);

        shadowOf(activity).clickMenuItem(R.id.menuDisconnect);

        assertFalse(socket.isConnected());
        assertFalse(activity.isClosingConnection);
    }

    @Test
    public void disconnectWithoutConnectionToasts() {
        shadowOf(activity).clickMenuItem(R.id.menuDisconnect);

        assertEquals("No Connection Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionLostResetsAndDisablesControls() throws Exception {
        connect();
        activity.tbLight.performClick();
        activity.seekPWM1.setProgress(50);
        receive("#Switch1 Pressed;!25;", activity.tvTemperature, "25 oC");

        // A disconnect from another address must leave the state untouched, so the toggles stay
        // checked and the controls stay enabled.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, OTHER); // another device, such as a headset
        assertTrue(activity.tbLight.isChecked());
        assertControlsEnabled(true);

        // Losing the module's link resets the toggles, sliders, temperature placeholder and switch
        // cells, then disables the controls.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, ADDRESS);

        assertEquals("Connection Lost", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.tbLight.isChecked());
        assertEquals(0, activity.seekPWM1.getProgress());
        assertEquals(". . . . .", activity.tvTemperature.getText().toString());
        assertPressedLook(activity.tvSwitch1, false);
        assertControlsEnabled(false);
    }

    @Test
    public void backAsksBeforeExitingAndYesClosesTheConnectionFirst() throws Exception {
        connect();

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("EXIT", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Not cancelable, so only the buttons can dismiss the dialog.
        assertFalse(shadowOf(dialog).isCancelable());

        // No only closes the dialog; the connection must survive.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(socket.isConnected());

        activity.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Yes with a live connection closes it and waits for the disconnect broadcast to exit,
        // which this test does not send: the exit calls System.exit.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(socket.isConnected());
        // The activity is still not finishing, because the exit waits for a disconnect broadcast
        // this test never sends.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sendWithoutConnectionToastsExceptWhileResetting() {
        // Moving a slider with no connection toasts; resetControls moves the same controls back,
        // and no toast is expected from it.
        activity.seekPWM1.setProgress(10);
        assertEquals("No Connection Found", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        activity.resetControls();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
