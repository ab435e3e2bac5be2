/*
 * Tests the local info screen on two paths. In the first, the home screen starts BeaconService
 * with the branch's beacons, and a faked BLE scan result delivered to every scan callback adds
 * that beacon's info rows. In the second, a simulated GPS fix with catalog GPS switched on lists
 * nearby catalog items. The rows are polled until the asynchronous lookups have filled them in.
 */
package nl.lorrazo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.jalsatia.social.bluetooth.BeaconManager;
import nl.jalsatia.social.bluetooth.BeaconService;
import nl.jalsatia.social.data.ViewData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static android.content.Context.LOCATION_SERVICE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LocalInfoScreenTest extends ScreenTestBase {
	/** A scanned beacon of the branch, started by the home screen with the branch's beacons, shows its info rows. */
	@Test
	public void beaconShowsItsInfo() throws Exception {
		// BeaconManager keeps a static instance. It is cleared by reflection so that a manager
		// from an earlier test in the same JVM cannot stand in for a new one.
		Field remembered = BeaconManager.class.getDeclaredField("instance");
		remembered.setAccessible(true);
		remembered.set(null, null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// An enabled adapter plus the BLE feature are set up before the home screen starts, so it
		// starts the beacon service.
		shadowOf(adapter).setEnabled(true);
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		prefs().edit().putInt("branchId", 75771).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent start;
		// Other services may be started first, so starts are drained, with an idle before each
		// check, until BeaconService is found.
		do {
			idle();
			start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!start.getComponent().getClassName().equals(BeaconService.class.getName()));
		// Robolectric does not run a started service by itself, so the service is created and
		// given its start command with the captured intent.
		Robolectric.buildService(BeaconService.class, start).create().startCommand(0, 1);

		FragmentActivity local = open(screen("localinfo"));
		UUID uuid = UUID.fromString("4c6f7272-617a-4f00-8000-000000007577");
		// Nine fixed leading bytes, then the UUID's two halves, then two shorts set to 1 fill 29
		// of the 30 bytes, and the last byte stays zero.
		byte[] record = ByteBuffer.allocate(30).put(new byte[] { 2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15 })
				.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).putShort((short) 1).putShort((short) 1).array();
		// The record goes to every registered scan callback, with a signal strength of -60.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record);
		}
		waitFor(() -> rows(local).contains("Welkom bij Lorrazo Centrum"));
		// After the wait, the list must hold exactly that one row.
		assertEquals(asList("Welkom bij Lorrazo Centrum"), rows(local));
	}

	/** With catalog GPS on, a location lists the items within 1 km, nearest first. */
	@Test
	public void locationListsNearbyItems() throws Exception {
		// Both location permissions are granted first, so the screen can listen for a location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		loadBranch(7577, 75771);
		prefs().edit().putBoolean("catalogGps", true).commit();
		FragmentActivity local = open(screen("localinfo"));
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(52.3731);
		location.setLongitude(4.8922);
		// The simulated fix is delivered to listeners on the shadow LocationManager.
		shadowOf((android.location.LocationManager) context().getSystemService(LOCATION_SERVICE)).simulateLocation(location);
		List<Integer> items = new ArrayList<Integer>();
		waitFor(() -> {
			// Items are cleared on each poll, so the retries of waitFor do not pile up duplicates.
			items.clear();
			ListAdapter rows = list(local).getAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				ViewData row = (ViewData) rows.getItem(i);
				// Only catalog item rows count, and any header or other rows are skipped.
				if ("catalog_item".equals(row.getMetaDataString("list_item_type"))) {
					items.add(row.getId());
				}
			}
			return !items.isEmpty();
		});
		// Items 101 and 102 come in that order, the nearer first.
		assertEquals(asList(101, 102), items);
	}
}
