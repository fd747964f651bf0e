/*
 * Opens an RFCOMM connection to the device whose address DevicesActivity passed in, and sends
 * one-word text commands over it. The address arrives as an intent extra and is shown in a label;
 * verbinden reads it back from that label, closes any earlier link through trennen, then creates,
 * connects and stores a socket and its output stream. The is_connected flag shared by these
 * methods gates every command write and every disconnect. onDestroy disconnects so the socket is
 * released when the activity goes away.
 */
package at.cyvefen.rcremote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.rcremote.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    private TextView mAdresse;
    /**
     * Service UUID looked up on the remote device when the socket is created; the device must
     * offer a service record with this UUID for connect to succeed.
     */
    private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter adapter = null;
    private BluetoothSocket socket = null;
    private OutputStream stream_out = null;
    private boolean is_connected = false;
    /**
     * Static, so the last address tried is shared by every instance of this activity.
     */
    private static String mac_adresse;
    /**
     * Label text equal to this value counts as no device chosen in verbinden.
     */
    private String defaultMacAddr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAdresse = findViewById(R.id.tv_main_MAC);
        mAdresse.setText("Select Device");

        Intent intent = getIntent();
        // Null when the starting intent carries no such extra.
        String adresse = intent.getStringExtra(DevicesActivity.EXTRA_MESSAGE);
        mAdresse.setText(adresse);

        adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null || !adapter.isEnabled()) {  // bluetooth not activated
            Toast.makeText(this, "Bitte Bluetooth aktivieren", Toast.LENGTH_LONG).show();
            finish();
        }
    }



    /**
     * Opens the device list; the chosen address comes back through a new MainActivity that
     * DevicesActivity starts, not as a result to this one.
     */
    public void devices(View view) {
        //Intent zum wechsel auf eine andere Activity
        Intent intent = new Intent(this, DevicesActivity.class);
        startActivity(intent);

    }

    public void verbinden(View view) {
        // Reads the address from the label rather than the intent, so it uses whatever the label
        // shows at the moment of the press.
        mac_adresse = ((TextView) findViewById(R.id.tv_main_MAC)).getText().toString();

        if(mac_adresse.equals(defaultMacAddr)) {
            Toast.makeText(this, "Please select a device", Toast.LENGTH_LONG).show();
            ((Button) findViewById(R.id.btn_connect)).setTextColor(getColorStateList(R.color.btn_error));
        } else {
            // A connection already open is closed before its socket and stream are replaced.
            trennen(null);
            BluetoothDevice device = adapter.getRemoteDevice(mac_adresse);

            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            } catch (Exception e) {
                // Fehler: without a socket there is nothing to connect
                Toast.makeText(this, "Not connected to " + mac_adresse + ". Right device selected?", Toast.LENGTH_LONG).show();
                ((Button) findViewById(R.id.btn_connect)).setTextColor(getColorStateList(R.color.btn_error));
                return;
            }
            // A running discovery scan competes with the connection attempt for the radio, so it
            // is stopped before connecting.
            adapter.cancelDiscovery();

            try {
                socket.connect();
                is_connected = true;
            } catch (IOException e) {
                is_connected = false;
            }

            // A failed connect leaves a socket that is closed here; errors from closing are
            // ignored.
            if (!is_connected) {
                try {
                    socket.close();
                } catch (Exception e) {
                    // Fehler
                }
            }

            try {
                // Reached on both paths; only is_connected, which this step can also clear,
                // decides which result is shown below.
                stream_out = socket.getOutputStream();
            } catch (IOException e) {
                is_connected = false;
            }

            if (is_connected) {
                Toast.makeText(this, "Connected to: " + mac_adresse, Toast.LENGTH_LONG).show();
                ((Button) findViewById(R.id.btn_connect)).setTextColor(getColorStateList(R.color.btn_ok));
                ((Button) findViewById(R.id.btn_connect)).setText("Connected");
            } else {
                // Error
                Toast.makeText(this, "Not connected to " + mac_adresse + ". Right device selected?", Toast.LENGTH_LONG).show();
                ((Button) findViewById(R.id.btn_connect)).setTextColor(getColorStateList(R.color.btn_error));
            }
        }
    }

    public void trennen(View view) {
        // Acts only on an open link, so the calls from verbinden and onDestroy do nothing when no
        // connection exists; the flag is cleared first so the command methods stop writing.
        if (is_connected && (stream_out != null)) {
            is_connected = false;
            Toast.makeText(this, "Disconnected", Toast.LENGTH_LONG).show();
            ((Button) findViewById(R.id.btn_connect)).setTextColor(getColorStateList(R.color.btn_error));
            ((Button) findViewById(R.id.btn_connect)).setText("Connect");
            try {
                // Pending bytes are flushed before the socket closes; failures in either step are
                // ignored, and the button already shows the disconnected state.
                stream_out.flush();
            } catch (IOException e) {
                // Fehler
            }
            try {
                socket.close();
            } catch (IOException e) {
                // Fehler
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the socket and stream when the activity goes away.
        trennen(null);
    }


    public void headlight(View view) {
        String data = "headlight";
        // getBytes() uses the platform default charset, and no separator or terminator is added,
        // so commands reach the device as raw back-to-back bytes.
        byte[] packet = data.getBytes();
        // Nothing is sent while disconnected, and a failed write is dropped without any feedback
        // to the user.
        if (is_connected) {
            try {
                stream_out.write(packet);
            } catch (IOException e) {
                // Error
            }
        }
    }

    public void foglight(View view){
        String data = "foglight";
        // Same pattern as headlight; only the command word differs.
        byte[] packet = data.getBytes();
        if (is_connected) {
            try {
                stream_out.write(packet);
            } catch (IOException e) {
                // Error
            }
        }
    }

    public void backlight(View view){
        String data = "backlight";
        // Same pattern as headlight; only the command word differs.
        byte[] packet = data.getBytes();
        if (is_connected) {
            try {
                stream_out.write(packet);
            } catch (IOException e) {
                // Error
            }
        }
    }

    public void indicator(View view){
        String data = "indicator";
        // Same pattern as headlight; only the command word differs.
        byte[] packet = data.getBytes();
        if (is_connected) {
            try {
                stream_out.write(packet);
            } catch (IOException e) {
                // Error
            }
        }
    }

    public void engine(View view){
        String data = "engine";
        // Same pattern as headlight; only the command word differs.
        byte[] packet = data.getBytes();
        if (is_connected) {
            try {
                stream_out.write(packet);
            } catch (IOException e) {
                // Error
            }
        }
    }

    public void underfloor(View view){
        String data = "underfloor";
        // Same pattern as headlight; only the command word differs.
        byte[] packet = data.getBytes();
        if (is_connected) {
            try {
                stream_out.write(packet);
            } catch (IOException e) {
                // Error
            }
        }
    }

}
