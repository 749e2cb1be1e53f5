/* Color helpers: darkness, the dominant color of a bitmap and the darkest palette swatch. */
package com.fenvitor.player.library.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import java.util.List;

public class ColorUtil {

    public static boolean isColorDark(int color) {
        return ColorUtils.calculateLuminance(color) < 0.5;
    }

    /** The average color of the bitmap, read off a one-pixel scaled copy. */
    public static int getDominantColor(Bitmap bitmap) {
        Bitmap pixel = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        return pixel.getPixel(0, 0) | Color.BLACK;
    }

    public static Palette.Swatch getDarkestSwatch(List<Palette.Swatch> swatches) {
        Palette.Swatch darkest = null;
        for (Palette.Swatch swatch : swatches) {
            if (darkest == null || swatch.getHsl()[2] < darkest.getHsl()[2])
                darkest = swatch;
        }
        return darkest;
    }
}
