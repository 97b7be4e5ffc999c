/*
 * Turns vertical drags into scrolling of the layout itself, between 0 and the top part's height.
 * onInterceptTouchEvent decides when to take a gesture away from the children, and onTouchEvent
 * applies the moves. onMeasure makes the layout taller than its parent by exactly the top part's
 * height, which gives that scroll range. onSizeChanged records the height, and scrollTo clamps
 * every scroll to it.
 */
package com.fendarex.market.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.fendarex.market.R;

/**
 * Vertical layout of a top part (its first child), the indicator (id_stickynavlayout_indicator)
 * and the page container (id_stickynavlayout_viewpager), which fills the height below the
 * indicator. Dragging up scrolls the top part away until the indicator reaches the top and stays
 * there; from then on the inner scroll view takes the drags. Dragging down while the inner view is
 * at its top brings the top part back.
 */
public class StickyNavLayout extends LinearLayout {

    private View topView;

    private View navView;

    private View contentView;

    private View innerScrollView;

    /**
     * Upper bound of the scroll, set in onSizeChanged from the top view's measured height.
     */
    private int topViewHeight;

    private int touchSlop;

    /**
     * Y of the previous handled event. The intercept and touch handlers share it, so a taken
     * gesture continues from the point where it was taken.
     */
    private float lastY;

    private boolean dragging;

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topView = getChildAt(0);
        navView = findViewById(R.id.id_stickynavlayout_indicator);
        contentView = findViewById(R.id.id_stickynavlayout_viewpager);
    }

    /** The view whose own scrolling follows the top part's; a fragment's root is searched for id_stickynavlayout_innerscrollview. */
    public void setInnerScrollView(View view) {
        View inner = view.findViewById(R.id.id_stickynavlayout_innerscrollview);
        innerScrollView = inner != null ? inner : view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a parent 1000 px high with a 100 px indicator gives the page container 900 px.
        // With a 300 px top part the layout measures 1300 px and can scroll 300 px. At that point
        // the indicator sits at the top and the container fills the rest.
        contentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                getMeasuredHeight() - navView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(getMeasuredWidth(), topView.getMeasuredHeight()
                + navView.getMeasuredHeight() + contentView.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        topViewHeight = topView.getMeasuredHeight();
    }

    private boolean isInnerAtTop() {
        // With no inner view set, it counts as being at its top, so a downward drag with the top
        // hidden always brings the top back. canScrollVertically(-1) is false when the view cannot
        // scroll further up.
        return innerScrollView == null || !innerScrollView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = y;
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = y - lastY;
            boolean topHidden = getScrollY() >= topViewHeight;
            // The gesture is taken once the move passes the touch slop and one of two cases holds.
            // Either the top part is still partly shown and the finger moves up or the layout is
            // already scrolled, or the top is hidden, the finger moves down and the inner view is
            // at its top. A downward drag at scroll 0 stays with the children.
            if (Math.abs(dy) > touchSlop
                    && ((!topHidden && (dy < 0 || getScrollY() > 0))
                    || (dy > 0 && topHidden && isInnerAtTop()))) {
                dragging = true;
                // Resetting lastY here keeps the slop distance out of the first scroll step.
                lastY = y;
                return true;
            }
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Returning true on down keeps later moves coming here when no child took the gesture.
            lastY = y;
            return true;
        case MotionEvent.ACTION_MOVE:
            float dy = y - lastY;
            if (!dragging && Math.abs(dy) > touchSlop) {
                dragging = true;
            }
            if (dragging) {
                // The layout scrolls against the finger: a move 20 px up gives dy -20 and scrolls
                // 20 px further, clamped by scrollTo.
                scrollBy(0, (int) -dy);
                lastY = y;
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void scrollTo(int x, int y) {
        // scrollBy goes through this method too, so every scroll stays between 0 and
        // topViewHeight.
        super.scrollTo(x, Math.max(0, Math.min(y, topViewHeight)));
    }
}
