/*
 * Integration tests for the XMPP native module, each driving one or more JsSide contexts against a
 * local prosody server that the @Before hook starts once for the run. Every test calls the module
 * as JavaScript would, then waits through JsSide.await for the event the module emits back. A
 * missing event fails the test with an AssertionError after ten seconds. Users log in with the
 * password "<user>pw", the form JsSide.connect builds.
 */
package com.zenbemex.service

import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmppServiceTest {
    @Before
    fun prosody() = JsSide.startProsody()

    @Test
    fun connectLogsInAndDisconnectsOrReportsAWrongPassword() {
        val alice = JsSide()
        alice.connect("alice")
        alice.xmpp.disconnect()
        alice.await(XmppServiceModule.EVENT_DISCONNECTED)

        val wrong = JsSide()
        wrong.xmpp.trustHosts(JavaOnlyArray.of("localhost"))
        // Unlike JsSide.connect, this passes an explicit port 5222; the wrong password must end in
        // EVENT_ERROR rather than a login.
        wrong.xmpp.connect("alice@localhost", "wrong", "127.0.0.1", "localhost", 5222, "rn")
        wrong.await(XmppServiceModule.EVENT_ERROR)
    }

    @Test
    fun messagesGoBothWays() {
        val alice = JsSide().apply { connect("alice") }
        val bob = JsSide().apply { connect("bob") }
        alice.xmpp.message("bob@localhost/rn", "hello bob", "chat")
        assertTrue(bob.await(XmppServiceModule.EVENT_MESSAGE, "hello bob").contains("alice@localhost"))
        bob.xmpp.message("alice@localhost/rn", "hello alice", "chat")
        alice.await(XmppServiceModule.EVENT_MESSAGE, "hello alice")
    }

    @Test
    fun presenceGoesOutAndComesIn() {
        val alice = JsSide().apply { connect("alice") }
        val bob = JsSide().apply { connect("bob") }
        alice.xmpp.presence("bob@localhost/rn", "available")
        bob.await(XmppServiceModule.EVENT_PRESENCE, "from='alice@localhost/rn'")
        bob.xmpp.presence("alice@localhost/rn", "unavailable")
        alice.await(XmppServiceModule.EVENT_PRESENCE, "type='unavailable'")
    }

    @Test
    fun rosterIsFetchedAndAnEntryRemoved() {
        val alice = JsSide().apply { connect("alice") }
        // The subscribe presence puts bob into alice's roster, so the first fetch lists him and
        // the fetch after removeRoster must not.
        alice.xmpp.presence("bob@localhost", "subscribe")
        alice.xmpp.fetchRoster()
        assertTrue(alice.await(XmppServiceModule.EVENT_ROSTER).contains("bob@localhost"))
        alice.xmpp.removeRoster("bob@localhost")
        alice.xmpp.fetchRoster()
        assertFalse(alice.await(XmppServiceModule.EVENT_ROSTER).contains("bob@localhost"))
    }

    @Test
    fun rawStanzaBringsBackItsResult() {
        val alice = JsSide().apply { connect("alice") }
        alice.xmpp.sendStanza("<iq type='get' id='disco1' to='localhost'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>")
        assertTrue(alice.await(XmppServiceModule.EVENT_IQ, "disco1").contains("result"))
    }

    @Test
    fun selfSignedServerIsAcceptedOnlyOnceTrusted() {
        val alice = JsSide()
        // Without trustHosts first, this connection to the server's certificate must fail with
        // EVENT_ERROR; JsSide.connect then trusts localhost and logs in on the same context.
        alice.xmpp.connect("alice@localhost", "alicepw", "127.0.0.1", "localhost", null, "rn")
        alice.await(XmppServiceModule.EVENT_ERROR)
        alice.connect("alice")
    }
}
