package com.fendarex.market.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * dp与px转换
 *
 */
public class DisplayUtil {
    /**
     * this class cannot be instantiated
     */
    private DisplayUtil() {
        throw new AssertionError();
    }

    /**
     * dp转成px
     *
     * @param context Context
     * @param dp      dp
     * @return px
     */
    public static float dpToPx(Context context, float dp) {
        if (context == null) {
            // A null context returns -1. The rounded variants turn this into 0.
            return -1;
        }
        // For example, density 2.0 turns 16dp into 32px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * px转成dp
     *
     * @param context Context
     * @param px      px
     * @return dp
     */
    public static float pxToDp(Context context, float px) {
        if (context == null) {
            return -1;
        }
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * dp转成px
     *
     * @param context Context
     * @param dp      dp
     * @return px
     */
    public static float dpToPxRounded(Context context, float dp) {
        float px = dpToPx(context, dp);
        // Adding 0.5 before truncating rounds positive values half up, e.g. 15dp at density 1.5 is
        // 22.5px, which becomes 23. The null-context -1 becomes (int) -0.5, which is 0.
        return (int) (px + 0.5f);
    }

    /**
     * px转成dp
     *
     * @param context Context
     * @param px      px
     * @return dp
     */
    public static float pxToDpRounded(Context context, float px) {
        float dp = pxToDp(context, px);
        return (int) (dp + 0.5f);
    }

    /**
     * 获得屏幕宽度
     *
     * @param context Context
     * @return width
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Reflects the current orientation, so width and height swap after rotation.
        return dm.widthPixels;
    }

    /**
     * 获得屏幕高度
     *
     * @param context Context
     * @return height
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
