/*
 * Lets the user pick a bonded Bluetooth device and hands its address on to MainActivity. A button
 * fills the list with one "name, newline, address" entry per paired device. Tapping an entry cuts
 * the address from the end of its text into the address label, and getMac sends whatever that
 * label holds as an intent extra. The activity closes itself at start when there is no adapter or
 * it is switched off.
 */
package at.cyvefen.rcremote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.rcremote.R;

import java.util.Set;

public class DevicesActivity extends AppCompatActivity {
    private static final String LOG_TAG = "FRAGDUINO";
    private BluetoothAdapter adapter = null;

    private Set<BluetoothDevice> pairedDevices;
    private ArrayAdapter<String> mBTArrayAdapter;
    private ListView mDeviceListView;
    private Button mListPairedDevices;
    private TextView mAdress;
    private String mAdresse;

    /**
     * Key under which the chosen address travels in the intent; MainActivity reads it back with
     * this same constant.
     */
    public static final String EXTRA_MESSAGE = "com.example.rcremote.MAC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);

        mListPairedDevices = findViewById(R.id.btn_showdevices);
        mDeviceListView = findViewById(R.id.lst_devices);
        mAdress = findViewById(R.id.mAdress);

        mBTArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1);
        mDeviceListView.setAdapter(mBTArrayAdapter);
        mDeviceListView.setOnItemClickListener(mDeviceClickListener);

        mListPairedDevices.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View newView) {
                listPairedDevices(newView);
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        adapter = BluetoothAdapter.getDefaultAdapter();

        // finish() only schedules the close, so onCreate still returns normally with the listeners
        // above already in place.
        if (adapter == null || !adapter.isEnabled()) {   // Bluetooth not activated
            Toast.makeText(this, "Please activate Bluetooth", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void listPairedDevices(View view) {
        // Bonded devices are fetched again on each press and the list is cleared first, so
        // pressing twice rebuilds the list rather than adding duplicate entries.
        pairedDevices = adapter.getBondedDevices();
        mBTArrayAdapter.clear();

        if (adapter.isEnabled()) {
            for (BluetoothDevice device : pairedDevices) {
                mBTArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
            Toast.makeText(getApplicationContext(), "Show paired devices", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Bluetooth not activated", Toast.LENGTH_SHORT).show();
        }
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // The adapter can be switched off after onCreate, so its state is checked again on
            // every tap.
            if (!adapter.isEnabled()) {
                Toast.makeText(getBaseContext(), "Bluetooth not activated", Toast.LENGTH_SHORT).show();
                return;
            }
            String info = ((TextView) v).getText().toString();
            // A Bluetooth address in colon form is 17 characters long, and each entry built in
            // listPairedDevices ends with the address after a name of any length and a newline, so
            // the last 17 characters are exactly the address.
            mAdresse = info.substring(info.length() - 17);
            mAdress.setText(mAdresse);
        }
    };

    /**
     * Takes a View so it can be bound as a click handler; it sends the label's current text, which
     * is the last picked address or the label's initial text if nothing was picked.
     */
    public void getMac(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_MESSAGE, mAdress.getText().toString());
        startActivity(intent);
    }
}
