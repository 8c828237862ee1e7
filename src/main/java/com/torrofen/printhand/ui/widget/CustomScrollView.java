/*
 * A scroll view with no fading edge that takes over a touch stream only when a gesture detector
 * sees a mostly vertical scroll. onInterceptTouchEvent passes each event to the detector and
 * refuses interception whenever the detector does not report the event as handled, so other drags
 * stay with the child views.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFadingEdgeLength(0);
	}
	
	private GestureDetector gestureDetector = new GestureDetector(new ScrollGestureListener());
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	};
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = super.onInterceptTouchEvent(ev);
		// Interception needs both the base class and the detector to agree. The detector returns
		// true here mainly when onScroll reports a vertical-dominant move, for example distanceY
		// 12 against distanceX 3.
		if (!gestureDetector.onTouchEvent(ev)) {
			return false;
		}
		return result;
	}
	
	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
	
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
        	boolean result = false;
        	try {
    			// Vertical must be strictly larger, so an exact diagonal move (dx 5, dy 5) is not
    			// intercepted.
    			result = Math.abs(distanceY) > Math.abs(distanceX);
	        	} catch (Exception err) {
    		}
            return result;
        }
         
    }

}
