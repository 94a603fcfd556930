/*
 * Checks Packages.hasChanges against a local Python server started as a separate process for each
 * test, serving whatever JSON is currently written to target/bank-list/remote.json. Before each
 * test the remote file is reset to the bundled list, the test waits until port 443 accepts
 * connections, and the static nspkCache field of Packages is cleared by reflection so the next
 * check fetches again. The hasChanges helper writes a list, clears the cache, calls
 * Packages.hasChanges and polls until its callback has fired.
 */
package soft.eac.fastpay

import info.zalvirex.passport.waitFor
import java.io.File
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update check against stubs/bank_list_server.py, which the JVM reaches as qr.nspk.ru. */
@RunWith(RobolectricTestRunner::class)
class BankListUpdateTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Read relative to the working directory, so the tests must run from the module root; every
     * remote variant below is built from this text.
     */
    private val bundled = File("src/main/res/raw/c2bmembers.json").readText()
    private val remote = File("target/bank-list/remote.json")
    private var server: Process? = null

    @Before
    fun startStandIn() {
        // Starting equal to the bundled list means an unedited check answers false.
        remote.writeText(bundled)
        server = ProcessBuilder("python3", "stubs/bank_list_server.py", "--list", remote.path).redirectErrorStream(true)
                .redirectOutput(File("target/bank-list/server.log")).start()
        // Polls until a TCP connect succeeds; without it the first check could race the server
        // start and fail with a connection error.
        waitFor { try { Socket("127.0.0.1", 443).close(); true } catch (e: Exception) { false } }
        forgetCache()
    }

    @After
    fun stopStandIn() {
        server?.destroy()
        // stopStandIn can run twice in one test, explicitly and from @After; destroying and
        // waiting on an ended process just returns.
        server?.waitFor()
    }

    /**
     * nspkCache is a static field, so set takes null as its target; renaming it makes
     * getDeclaredField throw NoSuchFieldException.
     */
    private fun forgetCache() = Packages::class.java.getDeclaredField("nspkCache").apply { isAccessible = true }.set(null, null)

    private fun hasChanges(list: String): Pair<Boolean, Throwable?> {
        remote.writeText(list)
        forgetCache()
        var answer: Pair<Boolean, Throwable?>? = null
        Packages(context).hasChanges { changed, error -> answer = changed to error }
        // The callback may fire on another thread, so the result is polled rather than read right
        // after the call.
        waitFor { answer != null }
        return answer!!
    }

    @Test
    fun remoteListIsComparedWithTheBundledOne() {
        // Inserts a new first entry. It depends on the exact spacing of the bundled JSON: if the
        // text is not found, replace changes nothing and the check answers false.
        val added = bundled.replace("\"dictionary\": [", """"dictionary": [{"bankName": "Новый", "schema": "bank1", "package_name": "org.example.new"},""")
        assertEquals(true to null, hasChanges(added))
        // The lazy match stops at the first "}," so it removes one Sberbank entry, provided that
        // entry has no nested braces and sits on one line.
        val dropped = bundled.replace(Regex("""\{"bankName": "Сбербанк".*?\},"""), "")
        assertEquals(true to null, hasChanges(dropped))
        assertEquals(true to null, hasChanges(bundled.replace("\"schema\": \"bank100000000111\"", "\"schema\": \"bank999\"")))
        assertEquals(false to null, hasChanges(bundled))
    }

    @Test
    fun cachedListAnswersOnTheCallersThreadAndAStoppedServerGivesTheError() {
        // With no server the check answers false together with a non-null error.
        stopStandIn()
        val failed = hasChanges(bundled)
        assertEquals(false, failed.first)
        assertNotNull(failed.second)

        startStandIn()
        hasChanges(bundled.replace("\"schema\": \"bank100000000111\"", "\"schema\": \"bank999\""))
        stopStandIn()
        var cached: Boolean? = null
        // This call does not clear the cache the previous check filled, so the callback must run
        // before hasChanges returns: cached is read with no wait.
        Packages(context).hasChanges { changed, error -> cached = changed; assertNull(error) }
        assertEquals(true, cached)
    }

    @Test
    fun showDeliversTheAnswerToNeedUpdate() {
        remote.writeText(bundled.replace("\"schema\": \"bank100000000111\"", "\"schema\": \"bank999\""))
        var needUpdate: Boolean? = null
        FastPayActivity.show(context, "https://qr.nspk.ru/AS1", needUpdate = { needUpdate = it })
        startShownActivity(context)
        waitFor { needUpdate != null }
        assertEquals(true, needUpdate)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
