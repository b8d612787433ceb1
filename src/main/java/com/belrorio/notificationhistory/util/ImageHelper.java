package com.belrorio.notificationhistory.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageHelper {
    /** The bitmap as PNG bytes, as the large_icon column stores it. */
    public static byte[] getIconByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
