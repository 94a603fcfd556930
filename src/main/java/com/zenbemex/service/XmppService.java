/*
 * Declares the XMPP operations a React Native bridge module exposes to JavaScript: connecting,
 * sending stanzas, messages and presence, managing the roster, and setting trusted hosts.
 */
package com.zenbemex.service;

import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

public interface XmppService {
    /**
     * The port is a boxed Integer, so it can be null, unlike the primitive int.
     */
    @ReactMethod
    void connect(String jid, String password, String host, String domain, Integer port, String resource);

    @ReactMethod
    void disconnect();

    @ReactMethod
    void sendStanza(String stanza);

    @ReactMethod
    void fetchRoster();

    @ReactMethod
    void removeRoster(String jid);

    /**
     * The hosts arrive as a React Native ReadableArray.
     */
    @ReactMethod
    void trustHosts(ReadableArray trustedHosts);

    @ReactMethod
    void message(String to, String body, String type);

    @ReactMethod
    void presence(String to, String type);
}
