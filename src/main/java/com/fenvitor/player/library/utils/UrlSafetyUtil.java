/*
 * URL check used before a link is opened in a browser or web view: only http and https
 * addresses that name a host pass.
 */
package com.fenvitor.player.library.utils;

import android.net.Uri;

public class UrlSafetyUtil {

    /**
     * True only for an http or https URL with a non-empty host. Null, empty, other schemes
     * (javascript:, file:, intent:, ...) and host-less forms such as "http:example" are refused.
     */
    public static boolean isSafeUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }
        String host = uri.getHost();
        return host != null && !host.isEmpty();
    }
}
