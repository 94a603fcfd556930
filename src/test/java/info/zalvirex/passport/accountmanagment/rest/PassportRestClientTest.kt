package info.zalvirex.passport.accountmanagment.rest

import com.google.gson.Gson
import info.zalvirex.passport.PassportStandIn
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.common.BaseLogger
import info.zalvirex.passport.common.IAdditionalLogger
import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PassportRestClientTest {
    private val gson = Gson()
    private val secret = "passport-local-secret"

    /** Hands out the token it holds; invalidating takes the next one of `fresh`. */
    private class Tokens(var current: String?, private val fresh: String? = null) : RequestInterceptor.ITokenProvider {
        override fun getToken() = current
        override fun invalidateToken() { current = fresh }
    }

    /**
     * The package "org.example.app" and version "2.1" given here are the values the mock test
     * reads back from the package and version headers.
     */
    private fun interceptor(tokens: Tokens, deleted: MutableList<String>? = null) = RequestInterceptor("org.example.app", "2.1", gson).apply {
        tokenProvider = tokens
        httpEventListener = object : RequestInterceptor.IHTTPEVentListener {
            override fun currentAccountDeleted() { deleted?.add("deleted") }
        }
    }

    private fun standInClient(tokens: Tokens, deleted: MutableList<String>? = null): IPassportRestClient {
        PassportStandIn.ensureRunning()
        return PassportRestClient("http://127.0.0.1:8980/", interceptor(tokens, deleted), gson, secret)
    }

    private fun signIn(client: IPassportRestClient, phone: String): String {
        assertEquals(300L, client.addPhoneNumber(phone).lifetime)
        return client.verifyPhoneBySmsCode(phone, PassportStandIn.code(phone), null).accessToken
    }

    /**
     * If block returns normally, the AssertionError thrown inside try is not caught by the
     * PassportAuthException handler, so the test fails; otherwise the caught exception is returned
     * for its code and message.
     */
    private inline fun passportError(block: () -> Unit): PassportAuthException =
            try { block(); throw AssertionError("no PassportAuthException") } catch (e: PassportAuthException) { e }

    @Test
    fun addPhoneAndVerifyGivesTokenOrTheServersError() {
        val client = standInClient(Tokens(null))
        client.addPhoneNumber("79001110001")
        val wrong = passportError { client.verifyPhoneBySmsCode("79001110001", "wrong", null) }
        assertEquals(1002, wrong.code)
        assertEquals("Wrong SMS code", wrong.message)
        val token = signIn(client, "79001110001")
        assertEquals("79001110001", client.getAccountInfo(token).phone)
    }

    @Test
    fun accountCallsWithTheToken() {
        val tokens = Tokens(null)
        val client = standInClient(tokens)
        // The calls below without a token argument take theirs from this provider, so they act as
        // the account just signed in.
        tokens.current = signIn(client, "79001110002")
        val uuid = client.getAccountInfo().uuid
        client.switchAccount(uuid)
        assertTrue(client.registerPushDeviceId("device-1"))
        assertTrue(client.registerPushDeviceId("device-1", "org.example.other", "3.0"))
        client.logout()
        // After logout the same token is refused with 401, and registerPushDeviceId reports the
        // refusal as false instead of throwing.
        assertEquals(401, passportError { client.getAccountInfo() }.code)
        assertFalse(client.registerPushDeviceId("device-1"))
    }

    @Test
    fun deletedAccountReportsCode7AndIsNotRetried() {
        val tokens = Tokens(null)
        val deleted = mutableListOf<String>()
        val client = standInClient(tokens, deleted)
        tokens.current = signIn(client, "79001110003")
        client.deleteAccount(client.getAccountInfo().uuid)
        // Once the account is deleted, any call with its token fails with code 7 and
        // currentAccountDeleted fires exactly once. current is still set afterwards, so the token
        // was never invalidated for a retry.
        assertEquals(7, passportError { client.switchAccount("any") }.code)
        assertEquals(listOf("deleted"), deleted)
        assertTrue(tokens.current != null)
    }

    @Test
    fun headersTokenAndOneRetryAfter401WithAFreshToken() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(401).setBody("""{"code":401,"message":"Unauthorized"}"""))
            server.enqueue(MockResponse().setBody("""{"uuid":"u1","phone":"79001110004"}"""))
            val lines = mutableListOf<String>()
            val logger = BaseLogger(object : IAdditionalLogger {
                override fun v(tag: String, message: String?) = Unit
                override fun v(tag: String, message: String?, throwable: Throwable) = Unit
                override fun d(tag: String, message: String?) { lines += message ?: "" }
                override fun d(tag: String, message: String?, throwable: Throwable) = Unit
                override fun i(tag: String, message: String?) = Unit
                override fun i(tag: String, message: String?, throwable: Throwable) = Unit
                override fun w(tag: String, message: String?) = Unit
                override fun w(tag: String, throwable: Throwable) = Unit
                override fun w(tag: String, message: String?, throwable: Throwable) = Unit
                override fun e(tag: String, message: String?) = Unit
                override fun e(tag: String, message: String?, throwable: Throwable) = Unit
            })
            val client = PassportRestClient(server.url("/").toString(), interceptor(Tokens("old", "new")), gson, secret, logger)
            assertEquals("u1", client.getAccountInfo().uuid)
            val first = server.takeRequest()
            assertEquals("org.example.app", first.getHeader("package"))
            assertEquals("2.1", first.getHeader("version"))
            assertEquals("android", first.getHeader("platform"))
            // The first request carries "old"; the 401 makes the interceptor invalidate it, Tokens
            // moves to "new", and the retried request carries "new", for two requests in all.
            assertEquals("old", first.getHeader("access_token"))
            assertEquals("new", server.takeRequest().getHeader("access_token"))
            assertEquals(2, server.requestCount)
            // The BaseLogger passes request lines to d(), so a "--> GET" line shows the call was
            // logged.
            assertTrue(lines.any { it.startsWith("--> GET") })
            // A 401 whose body is empty or not JSON is retried as well.
            for (body in listOf("", "Unauthorized")) {
                server.enqueue(MockResponse().setResponseCode(401).setBody(body))
                server.enqueue(MockResponse().setBody("""{"uuid":"u2"}"""))
                assertEquals("u2", client.getAccountInfo().uuid)
            }
        }
    }

    @Test
    fun unreadableErrorBodyIs2003AndNetworkFailureIs1() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500).setBody("<html>down</html>"))
            server.enqueue(MockResponse().setResponseCode(500))
            val client = PassportRestClient(server.url("/").toString(), interceptor(Tokens(null)), gson, secret)
            assertEquals(2003, passportError { client.addPhoneNumber("79001110005") }.code)
            assertEquals(2003, passportError { client.addPhoneNumber("79001110005") }.code)
        }
        // Nothing is expected to listen on port 9. addPhoneNumber and logout turn the failed
        // connection into code 1, and registerPushDeviceId returns false. getAccountInfo with an
        // explicit token lets the IOException through.
        val offline = PassportRestClient("http://127.0.0.1:9/", interceptor(Tokens(null)), gson, secret)
        assertEquals(1, passportError { offline.addPhoneNumber("79001110005") }.code)
        assertEquals(1, passportError { offline.logout() }.code)
        assertFalse(offline.registerPushDeviceId("device-1", "org.example.app", "2.1"))
        try {
            offline.getAccountInfo("token")
            throw AssertionError("no IOException")
        } catch (expected: IOException) {
        }
    }
}
