/*
 * Stand-in for the system WebView (Chromium), which Robolectric lacks: a Robolectric shadow of
 * androidx.webkit's WebViewCompat that keeps each web message listener with its object name and
 * origin rules, and hands it the messages that page script posts to that object. Registered in
 * src/test/resources/robolectric.properties; see the README.
 */
package com.calrirex.binadepremraporum;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public final class ShadowWebViewCompat {
    private static final Map<WebView, List<Registration>> listeners = new WeakHashMap<>();

    @Implementation
    protected static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        listeners.computeIfAbsent(webView, view -> new ArrayList<>())
                .add(new Registration(jsObjectName, allowedOriginRules, listener));
    }

    /**
     * Posts `data` to the object `jsObjectName` as script in a frame on `origin` would. Like the
     * WebView, only listeners whose rules allow that origin get it; their replies go to `replies`.
     */
    static void postMessage(WebView webView, String jsObjectName, String origin, boolean mainFrame,
                            String data, List<String> replies) {
        Uri source = Uri.parse(origin);
        int port = source.getPort();
        boolean defaultPort = port == -1 || port == ("https".equals(source.getScheme()) ? 443 : 80);
        String normalized = source.getScheme() + "://" + source.getHost() + (defaultPort ? "" : ":" + port);
        JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                replies.add(message);
            }

            @Override
            public void postMessage(byte[] message) {
                throw new UnsupportedOperationException("the bridge replies with strings");
            }
        };
        for (Registration registration : listeners.getOrDefault(webView, new ArrayList<>())) {
            if (registration.name.equals(jsObjectName) && registration.rules.contains(normalized)) {
                registration.listener.onPostMessage(webView, new WebMessageCompat(data), source,
                        mainFrame, reply);
            }
        }
    }

    private record Registration(String name, Set<String> rules,
                                WebViewCompat.WebMessageListener listener) {
    }
}
