package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the preview's pages that scrolls sideways. Only the visible pages have views; a view
 * that scrolls out is handed to the RecyclerListener and reused. In MULTIPLE choice mode each
 * page's check button (onCheckButtonClick) ticks or clears it, and getCheckedItemPositions holds
 * the ticks.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public enum ChoiceMode {
		NONE, SINGLE, MULTIPLE
	}

	public interface RecyclerListener {
		void onViewRecycled(View view);
	}

	private ListAdapter adapter;
	private ChoiceMode choiceMode = ChoiceMode.NONE;
	private final SparseBooleanArray checked = new SparseBooleanArray();
	private RecyclerListener recyclerListener;

	private final List<View> children = new ArrayList<View>();
	private final List<View> recycled = new ArrayList<View>();
	private int firstPosition;
	private int scrollOffset;
	private int itemWidth;

	private final Scroller scroller;
	private final GestureDetector gestures;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetViews();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			resetViews();
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				scrollTo(scrollOffset + (int) dx);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				scroller.fling(scrollOffset, 0, (int) -vx, 0, 0, maxOffset(), 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < children.size(); i++) {
					View child = children.get(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = firstPosition + i;
						performItemClick(child, position, adapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrollOffset = 0;
		resetViews();
		// the old adapter's views and their width do not carry over to the new one
		recycled.clear();
		itemWidth = 0;
		requestLayout();
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollTo(position * itemWidth);
	}

	public void setChoiceMode(ChoiceMode mode) {
		choiceMode = mode;
	}

	public void setRecyclerListener(RecyclerListener listener) {
		recyclerListener = listener;
	}

	public SparseBooleanArray getCheckedItemPositions() {
		return checked;
	}

	public void setItemChecked(int position, boolean value) {
		if (choiceMode == ChoiceMode.SINGLE && value) {
			checked.clear();
		}
		checked.put(position, value);
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Checkable) {
				((Checkable) children.get(i)).setChecked(checked.get(firstPosition + i));
			}
		}
	}

	/**
	 * A page's own check button was pressed: ticks or clears the page.
	 */
	public void onCheckButtonClick(View view, int position) {
		if (choiceMode != ChoiceMode.NONE) {
			setItemChecked(position, !checked.get(position));
		}
	}

	/**
	 * The scroll position and the ticked pages, so a new adapter keeps them.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("super", super.onSaveInstanceState());
		state.putInt("scroll", scrollOffset);
		int[] ticked = new int[checked.size()];
		int n = 0;
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				ticked[n++] = checked.keyAt(i);
			}
		}
		state.putIntArray("checked", java.util.Arrays.copyOf(ticked, n));
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("super"));
		scrollOffset = bundle.getInt("scroll");
		checked.clear();
		for (int position : bundle.getIntArray("checked")) {
			checked.put(position, true);
		}
		requestLayout();
	}

	private void resetViews() {
		for (View child : children) {
			recycle(child);
		}
		children.clear();
		removeAllViewsInLayout();
	}

	private void recycle(View view) {
		recycled.add(view);
		if (recyclerListener != null) {
			recyclerListener.onViewRecycled(view);
		}
	}

	private int maxOffset() {
		return Math.max(0, getCount() * itemWidth - getWidth());
	}

	private void scrollTo(int offset) {
		scrollOffset = Math.max(0, Math.min(offset, maxOffset()));
		requestLayout();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// a sideways drag that starts on a page scrolls the row
		return gestures.onTouchEvent(ev) && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return gestures.onTouchEvent(ev);
	}

	private View obtainView(int position) {
		View convert = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
		View child = adapter.getView(position, convert, this);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, -1, lp, true);
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		if (child instanceof Checkable) {
			((Checkable) child).setChecked(checked.get(position));
		}
		return child;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		if (count == 0) {
			resetViews();
			return;
		}
		if (itemWidth == 0) {
			View first = obtainView(0);
			itemWidth = Math.max(1, first.getMeasuredWidth());
			removeViewInLayout(first);
			recycled.add(first);
		}
		scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset()));
		int newFirst = Math.min(scrollOffset / itemWidth, count - 1);
		int newLast = Math.min((scrollOffset + getWidth()) / itemWidth, count - 1);

		// views that left the visible range go back to the pool
		List<View> kept = new ArrayList<View>();
		for (int i = 0; i < children.size(); i++) {
			int position = firstPosition + i;
			View child = children.get(i);
			if (position < newFirst || position > newLast) {
				removeViewInLayout(child);
				recycle(child);
			} else {
				kept.add(child);
			}
		}
		int keptFirst = kept.isEmpty() ? newFirst : Math.max(firstPosition, newFirst);
		children.clear();
		for (int position = newFirst; position <= newLast; position++) {
			int k = position - keptFirst;
			children.add(k >= 0 && k < kept.size() ? kept.get(k) : obtainView(position));
		}
		firstPosition = newFirst;

		for (int i = 0; i < children.size(); i++) {
			View child = children.get(i);
			int x = (firstPosition + i) * itemWidth - scrollOffset;
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
		}
		invalidate();
	}
}
