/*
 * Binds NitroActivity's view fields to views found by resource id under a root view, and clears
 * them again. The constructor fills all four fields at once, and unbind sets them back to null.
 */
package com.zenlarix.android.tv.cview;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.zenlarix.android.tv.cview.newteksavvy.R;

public class NitroActivity_ViewBinding implements Unbinder {
  private NitroActivity target;

  public NitroActivity_ViewBinding(NitroActivity target, View source) {
    this.target = target;

    // playerMain is optional and stays null when the layout lacks that id; the three later lookups
    // are required, and Butterknife throws if their view is missing.
    target.playerMain = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.surfaceViewPlayerMain, "field 'playerMain'",
        com.google.android.exoplayer2.ui.c_2.class);
    target.debugView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.debugView, "field 'debugView'", TextView.class);
    target.blackCurtainView = butterknife.internal.Utils.findRequiredView(source, R.id.blackCurtainView, "field 'blackCurtainView'");
    target.firstBootView = butterknife.internal.Utils.findRequiredView(source, R.id.firstBootView, "field 'firstBootView'");
  }

  @Override
  public void unbind() {
    NitroActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.playerMain = null;
    target.debugView = null;
    target.blackCurtainView = null;
    target.firstBootView = null;
  }
}
