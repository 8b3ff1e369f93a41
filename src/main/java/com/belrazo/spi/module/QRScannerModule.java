package com.belrazo.spi.module;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

/**
 * The QR code module: scans a code for the fragment (the result comes back to its
 * onActivityResult with the request code) and draws a code for a text.
 */
public interface QRScannerModule extends Module {
    void scan(Fragment fragment, int requestCode);

    Bitmap generate(String text, int size);
}
