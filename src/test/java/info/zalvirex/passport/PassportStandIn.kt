package info.zalvirex.passport

import java.io.File
import java.net.Socket

/** Starts stubs/passport_server.py once for the test run (on its default port, as the app's settings say). */
object PassportStandIn {
    private val log = File("target/passport-stand-in.log")

    fun ensureRunning() {
        if (listening()) return
        val process = ProcessBuilder("python3", "stubs/passport_server.py").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) { if (listening()) return else Thread.sleep(50) }
        throw IllegalStateException("Passport stand-in did not start: ${log.readText()}")
    }

    /** The SMS code that the stand-in printed last for the phone. */
    fun code(phone: String): String = log.readLines().last { it.startsWith("SMS to $phone:") }.substringAfterLast(' ')

    private fun listening() = try { Socket("127.0.0.1", 8980).close(); true } catch (e: Exception) { false }
}

/** Adds a phone as the add phone screen does: SMS code from the stand-in, verify, success. */
fun addPhone(passport: info.zalvirex.passport.accountmanagment.GLPassport, phone: String) {
    val repository = info.zalvirex.passport.phoneview.PhoneAuthRepository(passport)
    repository.sendPhone(phone)
    repository.verify(phone, PassportStandIn.code(phone))
    passport.onPhoneAddSuccess(phone)
}

/** Runs the main looper until the condition holds, as results come back from other threads. */
fun waitFor(condition: () -> Boolean) {
    repeat(200) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition not reached")
}
