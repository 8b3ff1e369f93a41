/*
 * Copies BinderFragment's selected tab id and current fragment tag into a Bundle and back, under
 * keys built from the helper's fixed prefix. save runs the superclass first; restore reads these
 * two fields before the superclass and returns at once on a null Bundle.
 */
package com.belrazo.binder.ui.conversation;

import android.os.Bundle;

import icepick.Injector;

public class BinderFragment$$Icepick<T extends BinderFragment> extends Injector.Object<T> {
  private static final Injector.Helper keyPrefix = new Injector.Helper("com.belrazo.binder.ui.conversation.BinderFragment$$Icepick.");

  @Override
  public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    Injector.Helper helper = keyPrefix;
    target.mSelectedTab = helper.getInt(state, "mSelectedTab");
    target.mCurrentFragmentTag = helper.getString(state, "mCurrentFragmentTag");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    Injector.Helper helper = keyPrefix;
    helper.putInt(state, "mSelectedTab", target.mSelectedTab);
    helper.putString(state, "mCurrentFragmentTag", target.mCurrentFragmentTag);
  }
}
