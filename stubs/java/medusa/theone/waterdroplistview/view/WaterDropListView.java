// Stand-in for WaterDropListView (medusa.theone), a pull-to-refresh ListView no registry serves:
// a ListView whose first row is the refresh header, so item positions start at 1. Pulling down at
// the top past the header's height and letting go calls onRefresh() until stopRefresh(). The app
// turns loading more off, so this stand-in has no load-more row.
package medusa.theone.waterdroplistview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class WaterDropListView extends ListView {

    public interface IWaterDropListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IWaterDropListViewListener listener;

    private TextView header;

    private int headerHeight;

    private float downY = -1;

    private int pullHeight;

    private boolean refreshing;

    public WaterDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = (int) (48 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setHeight(0);
        addHeaderView(header, null, false);
    }

    public void setWaterDropListViewListener(IWaterDropListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
    }

    public void stopRefresh() {
        refreshing = false;
        header.setHeight(0);
    }

    public void stopLoadMore() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            float pulled = ev.getY() - downY;
            if (!refreshing && downY >= 0 && getFirstVisiblePosition() == 0 && pulled > 0) {
                pullHeight = (int) (pulled / 2);
                header.setHeight(pullHeight);
                header.setText(pullHeight > headerHeight ? "松开刷新" : "下拉刷新");
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            downY = -1;
            if (!refreshing) {
                if (pullHeight > headerHeight) {
                    refreshing = true;
                    header.setHeight(headerHeight);
                    header.setText("正在刷新");
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else {
                    header.setHeight(0);
                }
            }
            pullHeight = 0;
            break;
        }
        return super.onTouchEvent(ev);
    }
}
