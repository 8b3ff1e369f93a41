package com.belrazo.qrscanner;

import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;

/**
 * The "QRScanner" feature module's provider, found by ServiceLoader when the module is installed.
 */
public class QRScannerProviderImpl implements QRScannerProvider {
    @Override
    public QRScannerModule create() {
        return new QRScannerModuleImpl();
    }
}
