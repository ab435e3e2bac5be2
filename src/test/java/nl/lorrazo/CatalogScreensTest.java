package nl.lorrazo;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import nl.jalsatia.social.main.BaseActivity;

import org.json.JSONObject;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatalogScreensTest extends ScreenTestBase {
	/** Categories under their header; a category shows its sub-categories and, under the catalog title, its items. */
	@Test
	public void categoriesLeadToItems() throws Exception {
		loadBranch(7577, 75771);
		FragmentActivity top = open(screen("catalog"));
		assertEquals(asList("Categorieën", "Monturen", "Zonnebrillen"), rows(top));
		Intent category = click(top, 1);
		assertEquals("catalog", category.getStringExtra("activity"));
		assertEquals(11, category.getIntExtra("id", 0));

		FragmentActivity frames = open(category);
		assertEquals(asList("Categorieën", "Kindermonturen", "Monturen", "Montuur Amstel", "Montuur Jordaan"), rows(frames));
		Intent item = click(frames, 3);
		assertEquals("catalogitem", item.getStringExtra("activity"));
		assertEquals(101, item.getIntExtra("id", 0));
	}

	/** A search lists the branch's items whose name or description holds the text, spaces and all. */
	@Test
	public void searchListsMatches() throws Exception {
		loadBranch(7577, 75771);
		assertEquals(asList("Monturen", "Montuur Amstel", "Montuur Jordaan", "Kindermontuur Vondel"),
				rows(open(screen("catalog").putExtra("search", "montuur"))));
		assertEquals(asList("Monturen", "Montuur Amstel"), rows(open(screen("catalog").putExtra("search", "montuur amstel"))));
	}

	/** The item page: header, chapters, price footer, thumbnails that open the image viewer, and sharing. */
	@Test
	public void itemPageShowsAndShares() throws Exception {
		JSONObject branch = server.store().getJSONArray("branches").getJSONObject(0);
		branch.put("serverNameForSharing", "sharing.example");
		loadBranch(7577, 75771);
		FragmentActivity page = open(screen("catalogitem").putExtra("id", 101));
		List<String> rows = rows(page);
		assertEquals(asList("Montuur Amstel", "Over dit montuur", "Maten"), rows.subList(0, 3));
		ListView list = list(page);
		View footer = list.getAdapter().getView(3, null, list);
		assertTrue(((TextView) footer.findViewById(R.id.textViewPrice)).getText().toString().matches("Prijs: € 129[.,]00"));

		// The list draws every row, the later chapter with images last; a thumbnail of the first chapter is tapped.
		waitFor(() -> list.getLastVisiblePosition() >= 2);
		List<ImageView> thumbnails = find(list.getChildAt(1), ImageView.class);
		assertEquals(2, thumbnails.size());
		thumbnails.get(1).performClick();
		Intent image = shadowOf(page).getNextStartedActivity();
		assertEquals(BaseActivity.class.getName(), image.getComponent().getClassName());
		assertEquals("image", image.getStringExtra("activity"));
		assertEquals(1013, image.getIntExtra("id", 0));
		assertArrayEquals(new int[] { 1011, 1012, 1013 }, image.getIntArrayExtra("allids"));

		shadowOf(page).clickMenuItem(2);
		String text = shared(shadowOf(page).getNextStartedActivity());
		assertTrue(text, text.startsWith("Licht titanium montuur in mat zwart"));
		assertTrue(text, text.endsWith("sharing.example/web/p.jsp?id=101"));
	}

	/** The image viewer pages through all ids, starting at the clicked one, each page holding its image. */
	@Test
	public void imageViewerStartsAtClickedImage() throws Exception {
		FragmentActivity viewer = open(new Intent(context(), BaseActivity.class).putExtra("activity", "image")
				.putExtra("id", 1012).putExtra("allids", new int[] { 1011, 1012, 1013 }));
		ViewPager pager = find(fragment(viewer).getView(), ViewPager.class).get(0);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		waitFor(() -> find(pager, ImageView.class).stream().allMatch(view -> view.getDrawable() != null));
		assertEquals(3, find(pager, ImageView.class).size());
	}
}
