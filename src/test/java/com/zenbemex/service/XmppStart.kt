package com.zenbemex.service

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: plays the JavaScript side as alice against prosody (started here), calling the
 * module as JavaScript would and printing each event; bob answers from a second connection.
 * Run with `mvn test -Dtest=XmppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class XmppStart {
    @Test
    fun start() {
        JsSide.startProsody()
        val bob = JsSide().apply { connect("bob") }
        val js = JsSide(print = true)
        js.connect("alice")
        js.xmpp.fetchRoster()
        js.await(XmppServiceModule.EVENT_ROSTER)
        js.xmpp.message("bob@localhost/rn", "Hi Bob", "chat")
        bob.await(XmppServiceModule.EVENT_MESSAGE, "Hi Bob")
        bob.xmpp.message("alice@localhost/rn", "Hi Alice", "chat")
        js.await(XmppServiceModule.EVENT_MESSAGE, "Hi Alice")
        js.xmpp.presence("bob@localhost/rn", "available")
        bob.xmpp.presence("alice@localhost/rn", "available")
        js.await(XmppServiceModule.EVENT_PRESENCE, "from='bob@localhost/rn'")
        js.xmpp.sendStanza("<iq type='get' id='roster1'><query xmlns='jabber:iq:roster'/></iq>")
        js.await(XmppServiceModule.EVENT_IQ, "roster1")
        js.xmpp.disconnect()
        js.await(XmppServiceModule.EVENT_DISCONNECTED)
        bob.xmpp.disconnect()
    }
}
