package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Hosts the signing screens (SignatureInitialsFragment): like MXStackActivity, it shows the
 * fragment named by the intent's primary fragment extras.
 */
public class MXSignActivity extends MXStackActivity {
}
