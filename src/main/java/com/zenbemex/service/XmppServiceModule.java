/*
 * Bridges JavaScript calls to a Smack XMPP connection. connect builds a configuration, registers
 * listeners that turn connection changes and incoming message, presence and IQ result or error
 * stanzas into events, stores the connection in a shared field and then logs in. The other calls
 * queue work that uses whatever connection the latest connect stored. trustHosts fills a set that
 * connect reads when it builds the configuration and that the trust manager reads again at each
 * TLS handshake, so hosts must be added before connect for the custom trust manager and hostname
 * verifier to be installed.
 */
package com.zenbemex.service;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PresenceBuilder;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.parsing.StandardExtensionElementProvider;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The XMPP module that JavaScript calls. The work runs on one background thread in the order of
 * the calls; what comes back reaches JavaScript as device events whose data is a string: the
 * stanza's XML, the roster as a JSON array, or a JID or message.
 */
public class XmppServiceModule extends ReactContextBaseJavaModule implements XmppService {
    /**
     * Event names that JavaScript listens for on the device event emitter; EVENT_DISCONNECTED
     * always carries an empty string and EVENT_ERROR carries an exception message.
     */
    public static final String EVENT_CONNECTED = "xmppConnected";
    public static final String EVENT_LOGGED_IN = "xmppLoggedIn";
    public static final String EVENT_DISCONNECTED = "xmppDisconnected";
    public static final String EVENT_ERROR = "xmppError";
    public static final String EVENT_MESSAGE = "xmppMessage";
    public static final String EVENT_PRESENCE = "xmppPresence";
    public static final String EVENT_IQ = "xmppIQ";
    public static final String EVENT_ROSTER = "xmppRoster";

    /**
     * A single thread, so tasks run one after another in call order: a send queued after connect
     * sees the connection that connect stored, and connect's blocking login holds back later tasks
     * until it ends.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write, so the JavaScript thread can add hosts while the worker or a TLS handshake
     * reads the set; nothing ever removes a host.
     */
    private final Set<String> trustedHosts = new CopyOnWriteArraySet<>();
    /**
     * Written by connect on the worker and read by every later task; a new connect replaces the
     * reference.
     */
    private volatile XMPPTCPConnection connection;

    public XmppServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The name under which JavaScript finds this module among the native modules.
        return "XmppService";
    }

    private void emit(String event, String data) {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, data);
    }

    /**
     * Like Runnable, but it may throw checked exceptions, which run(...) turns into error events.
     */
    private interface Work {
        void run() throws Exception;
    }

    /** Runs the work in turn on the background thread; a failure becomes an error event. */
    private void run(Work work) {
        worker.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // An exception with no message is reported by its toString, so the event never
                // carries the text "null".
                emit(EVENT_ERROR, String.valueOf(e.getMessage() != null ? e.getMessage() : e));
            }
        });
    }

    /**
     * Queues the whole setup and returns at once, so success and failure reach JavaScript only as
     * events; port is an Integer so JavaScript may pass null.
     */
    @Override
    @ReactMethod
    public void connect(String jid, String password, String host, String domain, Integer port, String resource) {
        run(() -> {
            XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(JidCreate.entityBareFrom(jid).getLocalpart().toString(), password)
                    .setXmppDomain(domain)
                    .setHost(host)
                    .setResource(resource);
            if (port != null) {
                config.setPort(port);
            }
            // Read once here: hosts added after this task runs cannot install the custom trust
            // manager for this connection, though an installed manager sees later additions at
            // each handshake.
            if (!trustedHosts.isEmpty()) {
                config.setCustomX509TrustManager(new HostsTrustManager());
                // A host name in the set passes without a certificate name check; any other name
                // goes to the platform's HTTPS verifier.
                config.setHostnameVerifier((hostname, session) -> trustedHosts.contains(hostname)
                        || HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));
            }
            XMPPTCPConnection connection = new XMPPTCPConnection(config.build());
            // Registered before connect() so that the connected and authenticated events of this
            // attempt are not missed.
            connection.addConnectionListener(new ConnectionListener() {
                @Override
                public void connected(XMPPConnection c) {
                    emit(EVENT_CONNECTED, c.getHost());
                }

                @Override
                public void authenticated(XMPPConnection c, boolean resumed) {
                    // Sends the full JID bound for this session, resource included.
                    emit(EVENT_LOGGED_IN, String.valueOf(c.getUser()));
                }

                @Override
                public void connectionClosed() {
                    emit(EVENT_DISCONNECTED, "");
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    // Closing on error sends the cause first and the disconnected event second, so
                    // JavaScript learns why before it sees the state change.
                    emit(EVENT_ERROR, String.valueOf(e.getMessage()));
                    emit(EVENT_DISCONNECTED, "");
                }
            });
            connection.addAsyncStanzaListener(s -> emit(EVENT_MESSAGE, s.toXML().toString()), StanzaTypeFilter.MESSAGE);
            connection.addAsyncStanzaListener(s -> emit(EVENT_PRESENCE, s.toXML().toString()), StanzaTypeFilter.PRESENCE);
            // Only IQ results and errors are emitted; IQ requests arriving from the server produce
            // no event.
            connection.addAsyncStanzaListener(s -> emit(EVENT_IQ, s.toXML().toString()),
                    new AndFilter(StanzaTypeFilter.IQ, new OrFilter(IQTypeFilter.RESULT, IQTypeFilter.ERROR)));
            // Stored before connecting, so later tasks use this connection even while or after
            // this attempt fails.
            this.connection = connection;
            try {
                connection.connect().login();
            } catch (Exception e) {
                // A failed connect or login closes the connection before the exception reaches
                // run(...), which emits it as an error event.
                connection.disconnect();
                throw e;
            }
        });
    }

    @Override
    @ReactMethod
    public void disconnect() {
        run(() -> connection.disconnect());
    }

    /** A raw message or presence is sent as parsed; an IQ is rebuilt from its attributes and child. */
    @Override
    @ReactMethod
    public void sendStanza(String stanza) {
        run(() -> {
            // The parser stands on the root element, so its name tells which kind of stanza the
            // string holds.
            XmlPullParser parser = PacketParserUtils.getParserFor(stanza);
            if (!"iq".equals(parser.getName())) {
                connection.sendStanza(PacketParserUtils.parseStanza(stanza));
                return;
            }
            // Only id, type and to are kept from the iq element; any other attribute, such as
            // from, is not copied.
            String id = parser.getAttributeValue("", "id");
            String type = parser.getAttributeValue("", "type");
            String to = parser.getAttributeValue("", "to");
            // Moves past the iq start tag so that the provider reads the child element; only that
            // one child ends up in the IQ.
            parser.next();
            RawIQ iq = new RawIQ(StandardExtensionElementProvider.INSTANCE.parse(parser));
            if (id != null) {
                iq.setStanzaId(id);
            }
            // The type attribute is mapped with IQ.Type.fromString, for example "get" or "set"; a
            // value it rejects fails the task and becomes an error event.
            iq.setType(IQ.Type.fromString(type));
            if (to != null) {
                iq.setTo(JidCreate.from(to));
            }
            connection.sendStanza(iq);
        });
    }

    @Override
    @ReactMethod
    public void fetchRoster() {
        run(() -> {
            // Asked of the server itself: Smack's Roster applies answers and pushes on other threads.
            RosterPacket roster = connection.sendIqRequestAndWaitForResponse(new RosterPacket());
            // Each item becomes an object with jid, name and subscription; org.json drops a key
            // whose value is null, so an unnamed contact has no name key.
            JSONArray entries = new JSONArray();
            for (RosterPacket.Item entry : roster.getRosterItems()) {
                entries.put(new JSONObject()
                        .put("jid", entry.getJid().toString())
                        .put("name", entry.getName())
                        .put("subscription", entry.getItemType().name()));
            }
            // The whole roster goes out as one JSON array string, for example
            // [{"jid":"a@b","subscription":"both"}] for one unnamed contact.
            emit(EVENT_ROSTER, entries.toString());
        });
    }

    @Override
    @ReactMethod
    public void removeRoster(String jid) {
        run(() -> {
            // A set IQ holding an item whose type is remove asks the server to delete the contact;
            // waiting for the answer makes an error reply fail this task.
            RosterPacket remove = new RosterPacket();
            remove.setType(IQ.Type.set);
            // A bare JID, so any resource in the given string is dropped; the item has no name.
            RosterPacket.Item item = new RosterPacket.Item(JidCreate.bareFrom(jid), null);
            item.setItemType(RosterPacket.ItemType.remove);
            remove.addRosterItem(item);
            connection.sendIqRequestAndWaitForResponse(remove);
        });
    }

    @Override
    @ReactMethod
    public void trustHosts(ReadableArray trustedHosts) {
        // Runs on the calling thread rather than the worker, so the hosts are already in the set
        // when a connect queued after this call runs; duplicates are ignored by the set.
        for (int i = 0; i < trustedHosts.size(); i++) {
            this.trustedHosts.add(trustedHosts.getString(i));
        }
    }

    @Override
    @ReactMethod
    public void message(String to, String body, String type) {
        // The recipient is passed as a string, and Message.Type.fromString maps the type, for
        // example "chat".
        run(() -> connection.sendStanza(connection.getStanzaFactory().buildMessageStanza()
                .to(to).setBody(body).ofType(Message.Type.fromString(type)).build()));
    }

    @Override
    @ReactMethod
    public void presence(String to, String type) {
        run(() -> {
            PresenceBuilder presence = connection.getStanzaFactory().buildPresenceStanza()
                    .ofType(Presence.Type.fromString(type));
            // With no recipient this is the broadcast form of presence handled by the server; with
            // one it goes to that JID, for example type "subscribe".
            if (to != null) {
                presence.to(to);
            }
            connection.sendStanza(presence.build());
        });
    }

    /** An IQ whose child element is sent as it was given. */
    private static class RawIQ extends IQ {
        private final StandardExtensionElement child;

        RawIQ(StandardExtensionElement child) {
            // IQ writes the child's opening tag from this element name and namespace; the builder
            // below only adds what follows.
            super(child.getElementName(), child.getNamespace());
            this.child = child;
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            // Copies the child's attributes onto the tag IQ has already opened.
            child.getAttributes().forEach(xml::attribute);
            List<StandardExtensionElement> elements = child.getElements();
            // With no sub-elements and no text, the child is written self-closing, for example
            // <query xmlns='jabber:iq:roster'/>; otherwise '>' closes the tag and IQ writes the
            // end tag.
            if (elements.isEmpty() && child.getText() == null) {
                xml.setEmptyElement();
                return xml;
            }
            xml.rightAngleBracket();
            elements.forEach(xml::append);
            // optEscape escapes markup in the text and skips a null, so a child without text adds
            // nothing here.
            xml.optEscape(child.getText());
            return xml;
        }
    }

    /** Trusts what the platform trusts, and the certificates of the trusted hosts. */
    private class HostsTrustManager extends X509ExtendedTrustManager {
        /**
         * The platform's default trust manager, built from the system key store; every server
         * check starts with it.
         */
        private final X509TrustManager platform;

        HostsTrustManager() throws Exception {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            platform = (X509TrustManager) factory.getTrustManagers()[0];
        }

        /**
         * A chain that the platform rejects is still accepted when the TLS peer host is in
         * trustedHosts; a null host, as the two-argument check passes, rethrows the platform's
         * error.
         */
        private void check(X509Certificate[] chain, String authType, String peerHost) throws CertificateException {
            try {
                platform.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (peerHost == null || !trustedHosts.contains(peerHost)) {
                    throw e;
                }
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // Takes the peer host from the handshake session that is in progress on the socket.
            check(chain, authType, ((SSLSocket) socket).getHandshakeSession().getPeerHost());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            check(chain, authType, engine.getPeerHost());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType, null);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // Client checks go straight to the platform; trustedHosts does not affect them.
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }
    }
}
