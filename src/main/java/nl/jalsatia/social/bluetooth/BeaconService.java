package nl.jalsatia.social.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import nl.jalsatia.social.helper.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans for iBeacons and hands the id of a listed beacon to BeaconManager, once per beacon until the
 * list is replaced. The "beacons" extra (the branch's JSON array of {id, uuid, major, minor})
 * replaces the list; a start without it keeps the list.
 */
@SuppressLint("NewApi")
public class BeaconService extends Service implements BluetoothAdapter.LeScanCallback {
	private static JSONArray beacons = new JSONArray();
	private static Set<Integer> reportedIds = new HashSet<Integer>();

	private BluetoothAdapter bluetoothAdapter;
	private Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("beacons")) {
			try {
				beacons = new JSONArray(intent.getStringExtra("beacons"));
				reportedIds.clear();
			} catch (JSONException e) {
				L.e("BeaconService beacons", e, "Beacon");
			}
		}

		// start scanning once; without an enabled adapter nothing happens
		if (bluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
			if (adapter != null && adapter.isEnabled()) {
				bluetoothAdapter = adapter;
				handler = new Handler(Looper.getMainLooper());
				bluetoothAdapter.startLeScan(this);
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (bluetoothAdapter != null) {
			bluetoothAdapter.stopLeScan(this);
			bluetoothAdapter = null;
		}
		super.onDestroy();
	}

	/** called on a binder thread; the match is made on the main thread */
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// iBeacon: Apple's manufacturer id 0x4C 0x00, then 0x02 0x15, uuid (16), major (2), minor (2)
		for (int i = 0; scanRecord != null && i + 24 <= scanRecord.length; i++) {
			if (scanRecord[i] == 0x4C && scanRecord[i + 1] == 0x00 && scanRecord[i + 2] == 0x02 && scanRecord[i + 3] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int j = 0; j < 16; j++) {
					if (j == 4 || j == 6 || j == 8 || j == 10)
						uuid.append('-');
					uuid.append(String.format("%02x", scanRecord[i + 4 + j] & 0xff));
				}
				final String foundUuid = uuid.toString();
				final int major = ((scanRecord[i + 20] & 0xff) << 8) | (scanRecord[i + 21] & 0xff);
				final int minor = ((scanRecord[i + 22] & 0xff) << 8) | (scanRecord[i + 23] & 0xff);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onBeacon(foundUuid, major, minor);
					}
				});
				return;
			}
		}
	}

	/** hands the id of a listed beacon to BeaconManager, unless it was reported already */
	private void onBeacon(String uuid, int major, int minor) {
		for (int i = 0; i < beacons.length(); i++) {
			JSONObject beacon = beacons.optJSONObject(i);
			if (beacon != null && uuid.equalsIgnoreCase(beacon.optString("uuid"))
					&& major == beacon.optInt("major") && minor == beacon.optInt("minor")) {
				int id = beacon.optInt("id");
				if (reportedIds.add(id))
					BeaconManager.getInstance().onBeaconFound(getApplicationContext(), id);
				return;
			}
		}
	}
}
