/*
 * Stand-in for the system WebView (Chromium), which Robolectric lacks: a Robolectric shadow of
 * androidx.webkit's WebViewFeature that reports the web message listener as supported. Registered
 * in src/test/resources/robolectric.properties; see the README.
 */
package com.calrirex.binadepremraporum;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public final class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
