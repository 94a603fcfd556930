package com.zenbemex.service

import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

/**
 * Plays the JavaScript side, which can't run on the JVM: the device event emitter records (and
 * prints) each event, and the module comes from XmppPackage as React Native would create it.
 */
class JsSide(private val print: Boolean = false) : ReactApplicationContext(RuntimeEnvironment.getApplication()) {
    private val events = LinkedBlockingQueue<Pair<String, String>>()
    val xmpp = XmppPackage().createNativeModules(this).single() as XmppService

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
                if (method.name == "emit") {
                    if (print) println("event ${args[0]}: ${args[1]}")
                    events += args[0] as String to args[1].toString()
                }
                null
            } as T

    /** The data of the next event of that name whose data has `part` in it. */
    fun await(event: String, part: String = ""): String {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            val next = events.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (next.first == event && part in next.second) return next.second
        }
        throw AssertionError("no $event with '$part'")
    }

    fun connect(user: String) {
        xmpp.trustHosts(com.facebook.react.bridge.JavaOnlyArray.of("localhost"))
        xmpp.connect("$user@localhost", "${user}pw", "127.0.0.1", "localhost", null, "rn")
        await(XmppServiceModule.EVENT_LOGGED_IN)
    }

    companion object {
        /** Starts prosody (xmpp/prosody.sh) once for the run, and stops it at the end. */
        fun startProsody() = prosody

        private val prosody by lazy {
            val start = ProcessBuilder("bash", "xmpp/prosody.sh", "start").redirectErrorStream(true).redirectOutput(java.io.File("target/prosody-start.log"))
            if (start.start().waitFor() != 0) throw IllegalStateException("prosody did not start: see target/prosody-start.log")
            Runtime.getRuntime().addShutdownHook(Thread { ProcessBuilder("bash", "xmpp/prosody.sh", "stop").start().waitFor() })
        }
    }
}
