/*
 * Saves the fragment's mEditorType into a Bundle and reads it back, under a key prefixed with this
 * class's name, and also calls the parent injector's save or restore.
 */
package com.belrazo.binder.ui.webnote;

import android.os.Bundle;

import icepick.Injector;

public class WEditorFragment$$Icepick<T extends WEditorFragment> extends Injector.Object<T> {
  private static final Injector.Helper BUNDLE_HELPER = new Injector.Helper("com.belrazo.binder.ui.webnote.WEditorFragment$$Icepick.");

  @Override
  public void restore(T target, Bundle state) {
    // A null state means a fresh start, so mEditorType keeps its field default of 0.
    if (state == null) return;
    target.mEditorType = BUNDLE_HELPER.getInt(state, "mEditorType");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    BUNDLE_HELPER.putInt(state, "mEditorType", target.mEditorType);
  }

}
