// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner: finds every QR code in
// the image with com.google.zxing:core.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BarcodeScanner implements java.io.Closeable {
    BarcodeScanner() {}

    public Task<List<Barcode>> process(InputImage image) {
        return Task.run(() -> {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(image.width, image.height, image.pixels)));
            List<Barcode> found = new ArrayList<>();
            try {
                // Only QR codes are decoded, whatever formats the options request, and each
                // Barcode carries only the decoded text; ML Kit honours the configured formats.
                for (Result result : new GenericMultipleBarcodeReader(new QRCodeReader()).decodeMultiple(bitmap,
                        Map.of(DecodeHintType.TRY_HARDER, true,
                                DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE)))) {
                    found.add(new Barcode(result.getText()));
                }
            } catch (NotFoundException none) {
                // No QR code in the image.
            }
            return found;
        });
    }

    @Override public void close() {}
}
