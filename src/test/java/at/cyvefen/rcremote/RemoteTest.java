/*
 * Drives the remote-control app through Robolectric: each test starts an activity, clicks its
 * views, then checks toasts, text views, started intents and the Bluetooth socket that
 * MainActivity keeps in its field "socket". The @Before method gives every test an enabled adapter
 * with two bonded devices, and tests switch the adapter off midway to reach each activity's
 * Bluetooth-off branch. The static helpers chain: launch starts the launcher activity,
 * devicesIntent clicks the devices button on it and returns the intent it started, and listShown
 * fills the device list and drains the main looper before the list is read.
 */
package at.cyvefen.rcremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.rcremote.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

/** Runs the app as it is joined: from the manifest's launcher entry on, with Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * CAR is the address the tests pass between activities and expect back in text views, toasts
     * and extras.
     */
    private static final String CAR = "00:11:22:33:44:55";
    private ShadowBluetoothAdapter bluetooth;

    @Before
    public void bluetoothOn() {
        bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setEnabled(true);
        // Two named devices let the list test check both rows and the click test pick one row over
        // the other.
        BluetoothDevice car = ShadowBluetoothDevice.newInstance(CAR);
        shadowOf(car).setName("Car");
        BluetoothDevice boat = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(boat).setName("Boat");
        // A HashSet has no fixed order, so later tests find rows by their content, not by their
        // position.
        bluetooth.setBondedDevices(new HashSet<>(Arrays.asList(car, boat)));
    }

    /** Starts the manifest's launcher activity, as the home screen does, with the address extra when not null. */
    static Activity launch(String address) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Taking the launch intent from the package manager means the test starts whatever the
        // manifest marks as launcher; launch(null) leaves out the extra to cover the no-address
        // case.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (address != null) {
            intent.putExtra(DevicesActivity.EXTRA_MESSAGE, address);
        }
        // asSubclass throws ClassCastException if the launcher is not an Activity; setup() runs
        // create, start and resume, so the returned activity has already read its intent.
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().get();
    }

    static String text(Activity activity, int id) {
        // The cast assumes the id belongs to a TextView; an id absent from the layout gives a
        // NullPointerException here.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsHandedAddressAndClosesWithBluetoothOff() throws Exception {
        // Checks that the handed address is shown, then that a plain launch is MainActivity with
        // an empty address field and stays open.
        assertEquals(CAR, text(launch(CAR), R.id.tv_main_MAC));
        Activity plain = launch(null);
        assertTrue(plain instanceof MainActivity);
        assertEquals("", text(plain, R.id.tv_main_MAC));
        assertFalse(plain.isFinishing());

        // With Bluetooth off before the start, the activity must finish itself during setup and
        // leave this toast as the latest one.
        bluetooth.setEnabled(false);
        assertTrue(launch(null).isFinishing());
        assertEquals("Bitte Bluetooth aktivieren", ShadowToast.getTextOfLatestToast());
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static Intent devicesIntent() throws Exception {
        Activity main = launch(null);
        click(main, R.id.btn_devices);
        // getNextStartedActivity removes the intent from the shadow's queue, so each call builds a
        // fresh main activity and returns only its own intent.
        return shadowOf(main).getNextStartedActivity();
    }

    static ListView listShown(DevicesActivity devices) {
        click(devices, R.id.btn_showdevices);
        // Running the main looper's pending tasks makes the list's content visible before it is
        // counted or read.
        shadowOf(Looper.getMainLooper()).idle();
        return devices.findViewById(R.id.lst_devices);
    }

    @Test
    public void devicesButtonOpensDevicesWhichClosesWithBluetoothOff() throws Exception {
        Intent next = devicesIntent();
        assertEquals(DevicesActivity.class.getName(), next.getComponent().getClassName());
        bluetooth.setEnabled(false);
        // Building DevicesActivity from the recorded intent with Bluetooth off; this activity's
        // toast text differs from MainActivity's.
        assertTrue(Robolectric.buildActivity(DevicesActivity.class, next).setup().get().isFinishing());
        assertEquals("Please activate Bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showDevicesListsEachPairedDeviceOnce() throws Exception {
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, devicesIntent()).setup().get();
        // Showing twice and then counting 2 checks that a second press does not add the bonded
        // devices again.
        listShown(devices);
        ListView list = listShown(devices);
        assertEquals("Show paired devices", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCount());
        // Comparing sets ignores row order; each row is the name, a newline and the address.
        assertEquals(new HashSet<>(Arrays.asList("Car\n" + CAR, "Boat\n66:77:88:99:AA:BB")),
                new HashSet<>(Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1))));

        bluetooth.setEnabled(false);
        click(devices, R.id.btn_showdevices);
        assertEquals("Bluetooth not activated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedRowsAddressGoesToMainActivity() throws Exception {
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, devicesIntent()).setup().get();
        ListView list = listShown(devices);
        // Picks whichever row ends with CAR; for example, if row 0 holds Boat, row becomes 1 and 1
        // - row later gives 0, the Boat row.
        int row = list.getItemAtPosition(0).toString().endsWith(CAR) ? 0 : 1;
        shadowOf(list).performItemClick(row);
        assertEquals(CAR, text(devices, R.id.mAdress));

        click(devices, R.id.btn_getmac);
        Intent next = shadowOf(devices).getNextStartedActivity();
        assertEquals(CAR, next.getStringExtra(DevicesActivity.EXTRA_MESSAGE));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(CAR, text(main, R.id.tv_main_MAC));

        bluetooth.setEnabled(false);
        // With Bluetooth off, tapping the other row must only toast and leave the shown address at
        // CAR.
        shadowOf(list).performItemClick(1 - row);
        assertEquals("Bluetooth not activated", ShadowToast.getTextOfLatestToast());
        assertEquals(CAR, text(devices, R.id.mAdress));
    }

    static void assertButton(Activity main, String word, int colour) {
        Button connect = main.findViewById(R.id.btn_connect);
        assertEquals(word, connect.getText().toString());
        // getColor turns the colour resource into an int so it can be compared with the button's
        // current text colour.
        assertEquals(main.getColor(colour), connect.getCurrentTextColor());
    }

    @Test
    public void connectNeedsAnAddressAndMarksTheButton() throws Exception {
        Activity main = launch(null);
        click(main, R.id.btn_connect);
        assertEquals("Please select a device", ShadowToast.getTextOfLatestToast());

        main = launch(CAR);
        click(main, R.id.btn_connect);
        assertEquals("Connected to: " + CAR, ShadowToast.getTextOfLatestToast());
        assertButton(main, "Connected", R.color.btn_ok);

        // Read by reflection, so the name must match MainActivity's field exactly or getField
        // fails.
        BluetoothSocket first = ReflectionHelpers.getField(main, "socket");
        click(main, R.id.btn_connect);
        // After a second connect the first socket must report not connected while the button keeps
        // its connected look.
        assertFalse(first.isConnected());
        assertButton(main, "Connected", R.color.btn_ok);
    }

    /** A car that does not answer: its socket's connect fails. */
    @Implements(BluetoothSocket.class)
    public static class UnreachableSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            throw new IOException("no answer");
        }
    }

    @Test
    @Config(shadows = UnreachableSocket.class)
    public void failedConnectMarksTheButtonAsError() throws Exception {
        Activity main = launch(CAR);
        click(main, R.id.btn_connect);
        assertEquals("Not connected to " + CAR + ". Right device selected?", ShadowToast.getTextOfLatestToast());
        assertButton(main, "Connect", R.color.btn_error);

        // Bluetooth switched off after the start: the socket cannot even be made.
        main = launch(CAR);
        // The adapter goes off after setup, so the failure comes before any connect, yet the same
        // toast and button state are expected.
        bluetooth.setEnabled(false);
        click(main, R.id.btn_connect);
        assertEquals("Not connected to " + CAR + ". Right device selected?", ShadowToast.getTextOfLatestToast());
        assertButton(main, "Connect", R.color.btn_error);
    }

    @Test
    public void disconnectClosesTheSocketAlsoOnDestroy() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(DevicesActivity.EXTRA_MESSAGE, CAR)).setup();
        MainActivity main = controller.get();
        click(main, R.id.btn_connect);
        BluetoothSocket socket = ReflectionHelpers.getField(main, "socket");
        assertTrue(socket.isConnected());
        // Counting toasts before the disconnects lets the second, redundant disconnect be shown to
        // add no toast: one new toast across both clicks.
        int toasts = ShadowToast.shownToastCount();
        click(main, R.id.btn_disconnect);
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertButton(main, "Connect", R.color.btn_error);
        assertFalse(socket.isConnected());
        click(main, R.id.btn_disconnect);
        assertEquals(1, ShadowToast.shownToastCount() - toasts);

        click(main, R.id.btn_connect);
        socket = ReflectionHelpers.getField(main, "socket");
        // destroy() runs onDestroy, which must close the socket of the second connect and toast as
        // a disconnect does.
        controller.destroy();
        assertFalse(socket.isConnected());
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandButtonsSendTheirWordsOnlyWhileConnected() throws Exception {
        Activity main = launch(CAR);
        // Headlight before connect and foglight after disconnect must write nothing; only engine
        // and underfloor may reach the socket.
        click(main, R.id.btn_headlight);
        click(main, R.id.btn_connect);
        BluetoothSocket socket = ReflectionHelpers.getField(main, "socket");
        // The sink is the read end of everything the app writes to the socket's output stream.
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        click(main, R.id.btn_engine);
        click(main, R.id.btn_underfloor);
        click(main, R.id.btn_disconnect);
        click(main, R.id.btn_foglight);
        // available() sizes the buffer to all bytes written so far; the words arrive with no
        // separator, so the sink holds their joined text.
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        assertEquals("engineunderfloor", new String(bytes));
    }
}
