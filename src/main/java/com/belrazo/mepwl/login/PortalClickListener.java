/*
 * A view that is told which Group2 portal the user tapped.
 */
package com.belrazo.mepwl.login;

import app.binder.model.Group2;

import com.belrazo.binder.ui.base.BaseView;

public interface PortalClickListener extends BaseView {
    void onPortalClicked(Group2 portal);
}
