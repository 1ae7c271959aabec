/*
 * Wraps Capacitor's web view so that while a static busy flag is set, the view is told its window
 * stays visible; the real visibility is recorded and replayed once busy clears. setBusy acts on
 * the most recently constructed instance, held statically.
 */
package com.norvalin.sandpie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.getcapacitor.CapacitorWebView;

public class BusyWebView extends CapacitorWebView {
  private static BusyWebView current;
  private static boolean busy;
  private int realWindowVisibility = View.VISIBLE;

  public BusyWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    current = this;
  }

  static void setBusy(boolean value) {
    busy = value;
    BusyWebView view = current;
    // Only a non-visible value is replayed, since the view was already told it was visible.
    if (view != null && !busy && view.realWindowVisibility != View.VISIBLE) {
      view.dispatchWindowVisibility(view.realWindowVisibility);
    }
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    realWindowVisibility = visibility;
    // While busy, report the window as visible; the real value is replayed
    // once busy is cleared.
    super.onWindowVisibilityChanged(busy ? View.VISIBLE : visibility);
  }

  private void dispatchWindowVisibility(int visibility) {
    super.onWindowVisibilityChanged(visibility);
  }
}
