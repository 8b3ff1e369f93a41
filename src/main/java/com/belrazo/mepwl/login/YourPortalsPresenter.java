/*
 * Turns a list of domain strings into Group2 portals for YourPortalsFragment. Only domains that
 * end with the configured suffix resource are kept.
 */
package com.belrazo.mepwl.login;

import android.text.TextUtils;

import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.Group2;

import java.util.ArrayList;
import java.util.List;

import core.AppContext;

public class YourPortalsPresenter implements Presenter<PortalClickListener, List<String>> {

    private List<Group2> portals;

    public YourPortalsPresenter() {
        this.portals = new ArrayList<>();
    }

    public List<Group2> getPortals() {
        // Never returns null, because the constructor already sets an empty list.
        return portals == null ? new ArrayList<>() : portals;
    }

    public void attachView(PortalClickListener portalClickListener) {

    }

    @Override
    public void detachView() {

    }

    @Override
    public void cleanup() {
        // Clears the same list instance that getPortals hands out, so callers holding it see it
        // empty.
        portals.clear();
    }

    public void initialize(List<String> data) {
        Log.d("YourPortalsContract$Presenter", "initialize: data={}", data);
        if (data != null) {
            String moxoSuffix = AppContext.getString(R.string.moxo_domain_suffix);
            for (String domain : data) {
                Group2 group = new Group2(LoggerProvider.getInstance(), domain);
                // An empty suffix resource keeps every domain. Otherwise domains that do not match
                // are logged and dropped; for example, suffix ".x" keeps "a.x" but not "a.y". Each
                // call appends to the list.
                if (TextUtils.isEmpty(moxoSuffix) || group.getOrgDomain().endsWith(moxoSuffix)) {
                    portals.add(group);
                } else {
                    Log.w("YourPortalsContract$Presenter", "Domain {}'s suffix is not {}", group.getOrgDomain(), moxoSuffix);
                }
            }
        }
    }
}
