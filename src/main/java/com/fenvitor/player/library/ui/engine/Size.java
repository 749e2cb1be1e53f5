/* A size given in percent of the parent ("100%") or in pixels ("120"). */
package com.fenvitor.player.library.ui.engine;

public class Size {
    private final String value;

    public Size(String value) {
        this.value = value.trim();
    }

    public int getPixels(int parentSize) {
        if (value.endsWith("%")) {
            return (int) (parentSize * Float.parseFloat(value.substring(0, value.length() - 1)) / 100);
        }
        return Integer.parseInt(value);
    }
}
