package at.cyvefen.rcremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.example.rcremote.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Runs the app as it is joined: from the manifest's launcher entry on, with Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private ShadowBluetoothAdapter bluetooth;

    @Before
    public void bluetoothOn() {
        bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setEnabled(true);
    }

    /** Starts the manifest's launcher activity, as the home screen does, with the address extra when not null. */
    static Activity launch(String address) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (address != null) {
            intent.putExtra(DevicesActivity.EXTRA_MESSAGE, address);
        }
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsHandedAddressAndClosesWithBluetoothOff() throws Exception {
        assertEquals("00:11:22:33:44:55", text(launch("00:11:22:33:44:55"), R.id.tv_main_MAC));
        Activity plain = launch(null);
        assertTrue(plain instanceof MainActivity);
        assertEquals("", text(plain, R.id.tv_main_MAC));
        assertFalse(plain.isFinishing());

        bluetooth.setEnabled(false);
        assertTrue(launch(null).isFinishing());
        assertEquals("Bitte Bluetooth aktivieren", ShadowToast.getTextOfLatestToast());
    }
}
