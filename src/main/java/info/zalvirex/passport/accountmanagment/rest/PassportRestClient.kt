/*
 * Wraps a Retrofit RestService in blocking calls that turn HTTP outcomes into return values or a
 * PassportAuthException. The init block builds one OkHttp client with 20-second timeouts, an
 * optional body-level logging interceptor and the optional request interceptor, then creates the
 * service from it. The throwing methods execute their call synchronously and return on a
 * successful status; otherwise they decode the error body through handleException. Most of them
 * map IOException to code 1, but the getAccountInfo pair let it escape, and push registration
 * reports any failure as false. The companion keeps one shared instance, which config must create
 * before getInstance can return it.
 */
package info.zalvirex.passport.accountmanagment.rest

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import info.zalvirex.passport.accountmanagment.models.AccountInfo
import info.zalvirex.passport.accountmanagment.models.AddPhoneRequest
import info.zalvirex.passport.accountmanagment.models.LifeTime
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.models.RegisterPushDeviceRequest
import info.zalvirex.passport.accountmanagment.models.SwitchAccountRequest
import info.zalvirex.passport.accountmanagment.models.Token
import info.zalvirex.passport.accountmanagment.models.VerifySMSCodeRequest
import info.zalvirex.passport.common.ILogger
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * clientSecret is only sent in the SMS verification request, while gson both decodes response
 * bodies through the converter and parses error bodies in handleException.
 */
class PassportRestClient(apiURL: String,
                         requestInterceptor: Interceptor?,
                         val gson: Gson,
                         private val clientSecret: String,
                         private val logger: ILogger? = null)
    : IPassportRestClient {

    /**
     * Double-checked lazy singleton: config returns an existing instance without locking and
     * otherwise creates one under the companion's monitor.
     */
    companion object InstanceHolder {
        const val TAG = "PASSPORT_REST"

        /**
         * Volatile makes the instance written inside config visible to threads that read it
         * outside the lock.
         */
        @Volatile
        private var instanceSingleton: PassportRestClient? = null

        @JvmStatic
        fun config(authAPIBaseUrl: String,
                   requetInterceptor: RequestInterceptor,
                   gson: Gson,
                   clietSecret: String,
                   logger: ILogger? = null): PassportRestClient {
            // Once an instance exists, later config calls ignore all their arguments and return
            // the first client.
            instanceSingleton?.let {
                return it
            }
            return synchronized(this) {
                // Re-checked inside the lock so that two threads passing the unlocked read
                // together still create only one client.
                instanceSingleton ?: PassportRestClient(authAPIBaseUrl, requetInterceptor, gson, clietSecret, logger).also { instanceSingleton = it }
            }
        }

        /**
         * Fails until config has run, because it never creates an instance itself.
         */
        @JvmStatic
        @Throws(IllegalStateException::class)
        fun getInstance(): PassportRestClient =
                instanceSingleton ?: throw IllegalStateException("Instance Holder not configured ")
    }

    private val retrofit: Retrofit
    private val restService: RestService


    init {
        val okBuilder = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
        // The logging interceptor is added first, so as the outermost application interceptor it
        // logs requests before the request interceptor adds headers and token, and it sees
        // responses after any 401 retry.
        if (logger != null) {
            val loggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { logger.d(TAG, it) })
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            okBuilder.addInterceptor(loggingInterceptor)
        }
        if (requestInterceptor != null) {
            okBuilder.addInterceptor(requestInterceptor)
        }
        // Retrofit's build rejects a base URL whose path does not end in '/', so apiURL must
        // satisfy that or construction throws.
        retrofit = Retrofit.Builder()
                .baseUrl(apiURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okBuilder.build())
                .build()
        restService = retrofit.create(RestService::class.java)
    }


    @Throws(PassportAuthException::class)
    override fun addPhoneNumber(phone: String): LifeTime {

        logger?.i(TAG, "Add phone: $phone")

        try {
            val response = restService.addPhoneNumber(AddPhoneRequest(phone)).execute()
            // A successful status with a null body falls through, and because errorBody is null on
            // success, handleException receives null and yields code 2003 "Empty response body".
            if (response.isSuccessful) {
                response.body()?.let {
                    return it
                }
            }

            // The decoded server error is logged first and then thrown to the caller.
            throw handleException(gson, response.errorBody()?.string()).also {
                logger?.e(TAG, it)
            }
        } catch (e: IOException) {
            // 1: network failure
            val exception = PassportAuthException(1, e.message)
            logger?.e(TAG, e.message, exception)
            throw exception
        }
    }


    @Throws(PassportAuthException::class)
    override fun verifyPhoneBySmsCode(phone: String, smsCode: String, anonUUID: String?): Token {
        logger?.i(TAG, "Verify: phone=$phone; uuid=$anonUUID")

        try {
            // clientSecret and the optional anonUUID travel in the request body, and the log line
            // above leaves out both the SMS code and the secret.
            val response = restService.verifySMSCode(VerifySMSCodeRequest(phone, smsCode, clientSecret, anonUUID)).execute()
            if (response.isSuccessful) {
                response.body()?.let {
                    return it
                }
            }

            throw handleException(gson, response.errorBody()?.string()).also {
                logger?.e(TAG, it)
            }
        } catch (e: IOException) {
            val exception = PassportAuthException(1, e.message)
            logger?.e(TAG, e.message, exception)
            throw exception
        }
    }


    override fun registerPushDeviceId(pushDeviceID: String): Boolean {
        logger?.i(TAG, "Register pushes: token=$pushDeviceID")
        // Push registration never throws: network errors, exceptions and non-2xx statuses all come
        // back as false, and the error body is never read.
        return try {
            val response = restService.registerPushDeviceId(RegisterPushDeviceRequest(pushDeviceID)).execute()
            response.isSuccessful
        } catch (e: Throwable) {
            logger?.e(TAG, e)
            false
        }
    }


    /**
     * Same contract as the one-argument version, with the app package and version passed as extra
     * call arguments.
     */
    override fun registerPushDeviceId(pushDeviceID: String, appPackage: String, appVersion: String): Boolean {
        logger?.i(TAG, "Register pushes: token=$pushDeviceID; app=$appPackage; ver=$appVersion")
        return try {
            val response = restService.registerPushDeviceIdForCustomApp(RegisterPushDeviceRequest(pushDeviceID),
                    appPackage, appVersion).execute()
            response.isSuccessful
        } catch (e: Throwable) {
            logger?.e(TAG, e)
            false
        }
    }

    @Throws(PassportAuthException::class)
    override fun deleteAccount(uuid: String) {
        logger?.i(TAG, "Delete account: uuid=$uuid")
        try {
            val response = restService.deleteAccount(uuid).execute()
            // Only the status matters here, and any body returned on success is ignored.
            if (response.isSuccessful) {
                return
            }

            throw handleException(gson, response.errorBody()?.string()).also {
                logger?.e(TAG, it)
            }
        } catch (e: IOException) {
            val exception = PassportAuthException(1, e.message)
            logger?.e(TAG, e.message, exception)
            throw exception
        }
    }


    @Throws(PassportAuthException::class)
    override fun logout() {
        logger?.i(TAG, "Logout")
        try {
            // Same flow as deleteAccount: a 2xx status returns, and any other status is decoded
            // from the error body and thrown.
            val response = restService.logout().execute()
            if (response.isSuccessful) {
                return
            }

            throw handleException(gson, response.errorBody()?.string()).also {
                logger?.e(TAG, it)
            }
        } catch (e: IOException) {
            val exception = PassportAuthException(1, e.message)
            logger?.e(TAG, e.message, exception)
            throw exception
        }
    }


    @Throws(PassportAuthException::class)
    override fun switchAccount(uuid: String) {
        logger?.i(TAG, "Switch account: uuid=$uuid")
        try {
            val response = restService.switchAccount(SwitchAccountRequest(uuid)).execute()
            if (response.isSuccessful) {
                return
            }

            throw handleException(gson, response.errorBody()?.string()).also {
                logger?.e(TAG, it)
            }
        } catch (e: IOException) {
            val exception = PassportAuthException(1, e.message)
            logger?.e(TAG, e.message, exception)
            throw exception
        }
    }


    /**
     * Unlike the methods above, IOException is not caught here, so network failures reach the
     * caller as IOException and not as code 1.
     */
    @Throws(PassportAuthException::class, IOException::class)
    override fun getAccountInfo(): AccountInfo {
        logger?.i(TAG, "Get account info")

        val response = restService.getAccountInfo().execute()
        if (response.isSuccessful) {
            response.body()?.let {
                // The labelled return leaves getAccountInfo from inside the let lambda with the
                // decoded body.
                return@getAccountInfo it
            }
        }

        throw handleException(gson, response.errorBody()?.string()).also {
            logger?.e(TAG, it)
        }
    }


    @Throws(PassportAuthException::class, IOException::class)
    override fun getAccountInfo(accessToken: String): AccountInfo {
        logger?.i(TAG, "Get account info: token=***")

        // The explicit token goes to RestService as a call argument, and the log line above masks
        // it as ***.
        val response = restService.getAccountInfo(accessToken).execute()
        if (response.isSuccessful) {
            response.body()?.let {
                return@getAccountInfo it
            }
        }

        throw handleException(gson, response.errorBody()?.string()).also {
            logger?.e(TAG, it)
        }
    }


    /**
     * The error body is read as JSON shaped like PassportAuthException, so server codes pass
     * through unchanged. A missing or empty body, which Gson reads as null, is 2003 too.
     */
    private fun handleException(gson: Gson, errorBody: String?): PassportAuthException =
            try {
                gson.fromJson(errorBody, PassportAuthException::class.java)
                        ?: PassportAuthException(2003, "Empty response body")
            } catch (e: JsonSyntaxException) {
                // 2003: error body could not be parsed
                PassportAuthException(2003, e.message)
            }

}
