// Stand-in for an obfuscated name of zxing core: the QR code reader (QrCodeUtils:58-59,
// a(bitmap, hints) reads the code). Hands on to com.google.zxing.qrcode.QRCodeReader.
package com.google.b.b;

import com.google.b.c_2;
import com.google.b.e_2;
import com.google.b.j;
import com.google.b.k;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class a_2 {

    private final QRCodeReader reader = new QRCodeReader();

    public k a(c_2 bitmap, Map<e_2, ?> hints) throws j {
        Map<DecodeHintType, Object> zxingHints = new EnumMap<>(DecodeHintType.class);
        for (Map.Entry<e_2, ?> hint : hints.entrySet()) {
            Object value = hint.getValue();
            if (value instanceof com.google.b.a_2) {
                // zxing takes the possible formats as a collection
                value = Collections.singletonList(((com.google.b.a_2) value).format);
            }
            zxingHints.put(hint.getKey().type, value);
        }
        try {
            return new k(reader.decode(bitmap.bitmap, zxingHints));
        } catch (ReaderException e) {
            throw new j(e);
        }
    }
}
