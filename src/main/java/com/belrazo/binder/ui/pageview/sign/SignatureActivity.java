package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Hosts the signature and initials pad (app.signature.ui.SignatureFragment): like MXStackActivity,
 * it shows the fragment named by the intent's primary fragment extras.
 */
public class SignatureActivity extends MXStackActivity {
}
