package nl.jalsatia.social;

import android.content.Context;

public class ViewHelper {
	/**
	 * Converts density-independent pixels to pixels for the screen of the context.
	 */
	public static int scaleDPtoPixel(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
