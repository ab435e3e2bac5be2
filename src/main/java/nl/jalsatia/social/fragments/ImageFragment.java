/*
 * Builds a ViewPager over the image ids in the "allids" extra and opens it at the page whose id
 * equals the "id" extra. The pager adapter creates an ImageView for each page and starts an image
 * request that fills it when the bitmap arrives. Removing a page drops its view from the
 * container.
 */
package nl.jalsatia.social.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;

import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

/**
 * Pages through the images of the "allids" extra, starting at the one of the "id" extra. Each page
 * shows its image at screen height.
 */
public class ImageFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int[] imageIds = getActivity().getIntent().getIntArrayExtra("allids");
		int id = getActivity().getIntent().getIntExtra("id", 0);

		ViewPager viewPager = new ViewPager(getActivity());
		viewPager.setAdapter(new ImagePagerAdapter(imageIds));
		// The loop does not stop at a match, so with duplicate ids the last one wins; with no
		// match the pager stays on page 0.
		for (int i = 0; i < imageIds.length; i++) {
			if (imageIds[i] == id) {
				viewPager.setCurrentItem(i);
			}
		}
		return viewPager;
	}

	private class ImagePagerAdapter extends PagerAdapter {
		private int[] imageIds;

		public ImagePagerAdapter(int[] imageIds) {
			this.imageIds = imageIds;
		}

		@Override
		public int getCount() {
			return imageIds.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final ImageView imageView = new ImageView(getActivity());
			container.addView(imageView);

			RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {
				@Override
				public void update(Object data) {
					imageView.setImageBitmap((Bitmap) data);
				}
			}, getActivity());
			// The screen height in pixels is sent along with each image id.
			task.setRequest(imageIds[position], getResources().getDisplayMetrics().heightPixels);
			task.execute();

			// The view itself serves as the page key: isViewFromObject checks it by identity and
			// destroyItem removes it.
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
