/*
 * Stand-in for the android-viewflow library's ViewFlow (not served by any registry here), with
 * only what the app calls: shows one view of its adapter at a time, starting at setSelection's
 * position, and after startAutoFlowTimer steps to the next every setTimeSpan milliseconds,
 * telling the indicator which of the setmSideBuffer items is current.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Adapter adapter;
	private CircleFlowIndicator indicator;
	private int sideBuffer = 1;
	private long timeSpan = 3000;
	private int position;
	private boolean autoFlow;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (autoFlow) {
				setSelection(position + 1);
				handler.postDelayed(this, timeSpan);
			}
		}
	};

	public ViewFlow(Context context) {
		super(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		setSelection(0);
	}

	/** The number of items the indicator shows. */
	public void setmSideBuffer(int sideBuffer) {
		this.sideBuffer = Math.max(1, sideBuffer);
		if (indicator != null) {
			indicator.setCount(this.sideBuffer);
		}
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		this.indicator = indicator;
		indicator.setCount(sideBuffer);
		indicator.setCurrent(position % sideBuffer);
	}

	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	public int getSelectedItemPosition() {
		return position;
	}

	public void setSelection(int position) {
		this.position = position;
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		View view = adapter.getView(position, old, this);
		if (view != old) {
			removeAllViews();
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (indicator != null) {
			indicator.setCurrent(position % sideBuffer);
		}
	}

	public void startAutoFlowTimer() {
		autoFlow = true;
		handler.removeCallbacks(step);
		handler.postDelayed(step, timeSpan);
	}

	public void stopAutoFlowTimer() {
		autoFlow = false;
		handler.removeCallbacks(step);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAutoFlowTimer();
	}
}
