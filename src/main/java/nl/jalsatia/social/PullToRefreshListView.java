package nl.jalsatia.social;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that calls its OnRefreshListener when it is pulled down while at the top and let go.
 * No new refresh starts until onRefreshComplete is called.
 */
public class PullToRefreshListView extends ListView {
	private static final int PULL_DISTANCE_DP = 60;

	private OnRefreshListener onRefreshListener = null;
	private float startY = -1;
	private boolean pulled = false;
	private boolean refreshing = false;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = isAtTop() ? event.getY() : -1;
				pulled = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// The pull is measured from where the list first was at the top
				if(startY < 0 && isAtTop()) {
					startY = event.getY();
				}
				if(startY >= 0 && event.getY() - startY > ViewHelper.scaleDPtoPixel(getContext(), PULL_DISTANCE_DP)) {
					pulled = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if(pulled && !refreshing && onRefreshListener != null) {
					refreshing = true;
					onRefreshListener.onRefresh();
				}
				startY = -1;
				pulled = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				pulled = false;
				break;
		}
		return super.onTouchEvent(event);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}
}
