package com.belrazo.spi.provider;

import com.belrazo.spi.module.QRScannerModule;

/**
 * Provider of the QR code module (module type "QRScanner").
 */
public interface QRScannerProvider extends Provider<QRScannerModule> {
}
