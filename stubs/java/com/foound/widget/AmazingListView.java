// Stand-in for the AmazingListView library's AmazingListView: a ListView that draws a pinned section
// header over its top row, configured by its AmazingAdapter on every draw.
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView {
	private View mHeaderView;
	private AmazingAdapter mAdapter;

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		// A fading edge would show through the pinned header.
		if (view != null) {
			setFadingEdgeLength(0);
		}
		invalidate();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter instanceof AmazingAdapter ? (AmazingAdapter) adapter : null;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int position = getFirstVisiblePosition();
		if (mHeaderView == null || mAdapter == null || getChildCount() == 0) {
			return;
		}
		int state = mAdapter.getPinnedHeaderState(position);
		if (state == AmazingAdapter.PINNED_HEADER_GONE) {
			return;
		}
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mHeaderView.getMeasuredHeight();
		int y = 0;
		int alpha = 255;
		int bottom = getChildAt(0).getBottom();
		if (state == AmazingAdapter.PINNED_HEADER_PUSHED_UP && bottom < height) {
			y = bottom - height;
			alpha = 255 * (height + y) / height;
		}
		mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderView.layout(0, 0, getWidth(), mHeaderView.getMeasuredHeight());
		canvas.save();
		canvas.translate(0, y);
		mHeaderView.draw(canvas);
		canvas.restore();
	}
}
