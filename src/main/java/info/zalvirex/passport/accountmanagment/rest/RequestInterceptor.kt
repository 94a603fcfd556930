/*
 * Adds app and platform headers and the provider's access token to every request, and retries once
 * after a 401. The first thread to see a 401 takes the lock and reads the error body; on code 7 it
 * tells httpEventListener that the current account was deleted, and otherwise it invalidates the
 * token and resends. Threads that meet a 401 while the lock is held wait for its release, then
 * resend with whatever token the provider now returns. When tokenProvider or httpEventListener is
 * null, its step is skipped.
 */
package info.zalvirex.passport.accountmanagment.rest

import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.locks.ReentrantLock
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

public class RequestInterceptor(
        private val appPackage: String,
        private val appVersion: String,
        private val gson: Gson) : Interceptor {

    private val lock = ReentrantLock()

    var tokenProvider: ITokenProvider? = null

    var httpEventListener: IHTTPEVentListener? = null

    @Throws(IOException::class, AuthenticatorException::class, OperationCanceledException::class, PassportAuthException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The provider is asked for a token on every request and may throw PassportAuthException
        // from here.
        var newRequest = addHeadersWithToken(chain.request(), getToken())
        var response = chain.proceed(newRequest)
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (lock.tryLock()) {
                try {
                    //Проверка на текущий аккаунт
                    val error = try {
                        // peekBody copies the body without consuming it, so the same 401 response
                        // can still be returned to the caller when code 7 is found.
                        gson.fromJson(response.peekBody(Long.MAX_VALUE).string(), PassportAuthException::class.java)
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                    // Code 7 is never retried: the original 401 goes back after the listener has
                    // run while the lock is still held.
                    if (error?.code == 7) {
                        httpEventListener?.currentAccountDeleted()
                        return response
                    }
                    tokenProvider?.invalidateToken()
                    newRequest = addHeadersWithToken(chain.request(), getToken())
                    // The first response is closed before the call proceeds again, and only one
                    // retry is made whatever the second status is.
                    response.close()
                    response = chain.proceed(newRequest)
                } finally {
                    lock.unlock()
                }
            } else {
                // Locking and unlocking at once only waits for the refreshing thread to finish,
                // and no shared state is read under the lock.
                lock.lock()
                lock.unlock()
                newRequest = addHeadersWithToken(chain.request(), getToken())
                response.close()
                response = chain.proceed(newRequest)
            }
        }
        return response
    }


    private fun addHeadersWithToken(original: Request, apiToken: String?): Request {
        return original.newBuilder().apply {
            addHeader("package", appPackage)
            addHeader("version", appVersion)
            header("Accept", "application/json")
            header("platform_id", "2")
            header("platform", "android")
            method(original.method(), original.body())
            // An access_token header already on the request takes precedence over the provider's
            // token.
            if (apiToken != null && original.header("access_token") == null) {
                header("access_token", apiToken)
            }
        }.build()
    }

    @Throws(PassportAuthException::class)
    private fun getToken() = tokenProvider?.getToken()


    interface ITokenProvider {
        @Throws(PassportAuthException::class)
        fun getToken(): String?
        fun invalidateToken()
    }

    public interface IHTTPEVentListener {
        @Throws(AuthenticatorException::class, OperationCanceledException::class, PassportAuthException::class, IOException::class)
        fun currentAccountDeleted()
    }

}
