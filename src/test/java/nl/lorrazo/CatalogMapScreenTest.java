/*
 * Opens the catalog map for branch 75771 of company 7577. It checks the markers, the info window
 * and the item screen a click on it opens.
 */
package nl.lorrazo;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CatalogMapScreenTest extends ScreenTestBase {
	/** The catalog map marks the owner's located items; an info window shows the item and its click opens it. */
	@Test
	public void markersShowAndOpenItems() throws Exception {
		loadBranch(7577, 75771);
		FragmentActivity activity = open(screen("catalogmap"));
		// A one-element array, so the map callback lambda can store the map.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) fragment(activity)).getMapAsync(m -> map[0] = m);
		// Idles the looper until the map has at least one marker, for up to five seconds.
		waitFor(() -> map[0].getMarkers().size() > 0);
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map[0].getMarkers()) {
			titles.add(marker.getTitle());
		}
		assertEquals(asList("Montuur Amstel", "Montuur Jordaan", "Zonnebril Zuidas"), titles);

		// Index 1 matches the second title asserted above.
		Marker jordaan = map[0].getMarkers().get(1);
		View window = map[0].getInfoWindowAdapter().getInfoContents(jordaan);
		assertEquals("Montuur Jordaan", ((TextView) window.findViewById(R.id.title)).getText().toString());
		assertEquals("Klassiek acetaat montuur in havanna", ((TextView) window.findViewById(R.id.description)).getText().toString());
		// Calls the click listener directly; the started intent names the catalogitem screen and
		// item 102.
		map[0].getOnInfoWindowClickListener().onInfoWindowClick(jordaan);
		Intent item = shadowOf(activity).getNextStartedActivity();
		assertEquals("catalogitem", item.getStringExtra("activity"));
		assertEquals(102, item.getIntExtra("id", 0));
	}
}
