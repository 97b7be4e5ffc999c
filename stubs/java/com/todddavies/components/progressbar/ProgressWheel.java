// Stand-in for ProgressWheel (com.todddavies.components.progressbar), a view no registry serves:
// a ring whose arc turns between spin() and stopSpinning(), with the text of setText(String) in
// its middle.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF bounds = new RectF();

    private String text = "";

    private int angle;

    private boolean spinning;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            angle = (angle + 10) % 360;
            invalidate();
            postDelayed(this, 30);
        }
    };

    /**
     * The colors and sizes below are fixed, and attrs only reaches the base View, where the
     * library's ProgressWheel reads its bar, rim and text settings from the layout attributes.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(4 * density);
        barPaint.setColor(0xFF3A8FD9);
        textPaint.setColor(0xFF333333);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void spin() {
        if (!spinning) {
            spinning = true;
            post(turn);
        }
    }

    public void stopSpinning() {
        spinning = false;
        removeCallbacks(turn);
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = barPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (spinning) {
            canvas.drawArc(bounds, angle, 90, false, barPaint);
        }
        canvas.drawText(text, getWidth() / 2f,
                getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
