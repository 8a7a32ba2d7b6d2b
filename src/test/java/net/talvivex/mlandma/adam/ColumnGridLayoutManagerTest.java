/*
 * Checks that ColumnGridLayoutManager keeps the span count it was given in portrait, and in
 * landscape widens it to fit the laid-out width. laidOut() sizes the view, idles the main looper
 * so layout happens, and only then attaches the manager.
 */
package net.talvivex.mlandma.adam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final RecyclerView view = new RecyclerView(activity);
  final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);

  /** Lays the view out at the given width, then gives it the manager. */
  int laidOut(int width) {
    // -1 is MATCH_PARENT for the height.
    activity.setContentView(view, new ViewGroup.LayoutParams(width, -1));
    shadowOf(Looper.getMainLooper()).idle();
    view.setLayoutManager(manager);
    return manager.getSpanCount();
  }

  @Test
  public void portraitKeepsSpanCount() {
    assertEquals(2, laidOut(640)); // twice the 320 px screen: adapting would give 4
  }

  @Test
  @Config(qualifiers = "w1600dp-h1080dp-land")
  public void landscapeFitsColumnsToWidth() {
    assertEquals(3, laidOut(1600));
    view.setLayoutManager(null);
    view.setLayoutManager(manager); // attached again: fitted from the given 2 columns, not from 3
    assertEquals(3, manager.getSpanCount());
  }

  @Test
  @Config(qualifiers = "w1600dp-h1080dp-land")
  public void adaptsAfterFirstLayout() {
    // Attached before any layout: the count stays 2 until the looper runs the layout pass, then
    // becomes 3.
    view.setLayoutManager(manager);
    activity.setContentView(view);
    assertEquals(2, manager.getSpanCount());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, manager.getSpanCount());
  }
}
