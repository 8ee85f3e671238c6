// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions; QR codes only.
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {
    private BarcodeScannerOptions() {}

    public static final class Builder {
        public Builder setBarcodeFormats(int format, int... more) { return this; }

        public BarcodeScannerOptions build() { return new BarcodeScannerOptions(); }
    }
}
