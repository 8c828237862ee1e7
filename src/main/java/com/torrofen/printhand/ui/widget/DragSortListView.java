package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list whose rows the user reorders: a long press lifts the row (the float view follows the
 * finger), and lifting the finger drops it at the row under it and tells the DropListener. The
 * rows are checkable; their checked marks move along with a dropped row through
 * shiftCheckedItems.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void onDrop(int from, int to);
	}

	public interface FloatViewManager {
		View onCreateFloatView(int position);

		void onDragFloatView(View floatView, Point position, Point touch);

		void onDestroyFloatView(View floatView);
	}

	private boolean dragEnabled;
	private DropListener dropListener;
	private FloatViewManager floatViewManager = new ListFloatViewManager(this);

	private View floatView;
	private int dragFrom = INVALID_POSITION;
	private int touchY;
	private int grabOffset;

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChoiceMode(CHOICE_MODE_MULTIPLE);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return startDrag(position, view);
			}
		});
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setItemsChecked(SparseBooleanArray checked) {
		clearChoices();
		for (int i = 0; i < checked.size(); i++) {
			setItemChecked(checked.keyAt(i), checked.valueAt(i));
		}
	}

	/**
	 * Moves the checked mark of row "from" to row "to"; the rows between shift one step toward
	 * the gap, as the adapter's rows do.
	 */
	public void shiftCheckedItems(int from, int to) {
		boolean moved = isItemChecked(from);
		int step = from < to ? 1 : -1;
		for (int i = from; i != to; i += step) {
			setItemChecked(i, isItemChecked(i + step));
		}
		setItemChecked(to, moved);
	}

	private boolean startDrag(int position, View row) {
		if (!dragEnabled || dropListener == null || floatView != null) {
			return false;
		}
		floatView = floatViewManager.onCreateFloatView(position);
		if (floatView == null) {
			return false;
		}
		dragFrom = position;
		grabOffset = touchY - row.getTop();
		floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
		floatView.layout(0, 0, row.getWidth(), row.getHeight());
		invalidate();
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		touchY = (int) ev.getY();
		return floatView != null || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		touchY = (int) ev.getY();
		if (floatView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				floatViewManager.onDragFloatView(floatView, new Point(0, touchY - grabOffset), new Point((int) ev.getX(), touchY));
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				int to = pointToPosition((int) ev.getX(), touchY);
				if (to == INVALID_POSITION) {
					to = touchY < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
				}
				int from = dragFrom;
				endDrag();
				dropListener.onDrop(from, to);
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
		}
		return true;
	}

	private void endDrag() {
		floatViewManager.onDestroyFloatView(floatView);
		floatView = null;
		dragFrom = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (floatView != null) {
			canvas.save();
			canvas.translate(0, touchY - grabOffset);
			floatView.draw(canvas);
			canvas.restore();
		}
	}
}
