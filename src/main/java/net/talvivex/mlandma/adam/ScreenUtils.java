package net.talvivex.mlandma.adam;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for fitting grid columns.
 */
public final class ScreenUtils {

  /**
   * The screen's width in pixels in portrait: the smaller of its width and height.
   */
  public static int getScreenWidth(final Context context) {
    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }

  /**
   * Whether a grid gains columns: true in landscape.
   */
  public static boolean shouldAdaptColumns(final Context context) {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }
}
