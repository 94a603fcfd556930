/*
 * Retrofit description of the Passport API: each method is one endpoint relative to the configured
 * base URL and returns a Call that has not yet run, which the client executes. Request bodies are
 * the classes in Models, and the annotations place values in the path or in headers.
 */
package info.zalvirex.passport.accountmanagment.rest

import info.zalvirex.passport.accountmanagment.models.AccountInfo
import info.zalvirex.passport.accountmanagment.models.AddPhoneRequest
import info.zalvirex.passport.accountmanagment.models.LifeTime
import info.zalvirex.passport.accountmanagment.models.RegisterPushDeviceRequest
import info.zalvirex.passport.accountmanagment.models.SwitchAccountRequest
import info.zalvirex.passport.accountmanagment.models.Token
import info.zalvirex.passport.accountmanagment.models.VerifySMSCodeRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** The Passport server's REST API. */
interface RestService {
    @POST("phone")
    fun addPhoneNumber(@Body request: AddPhoneRequest): Call<LifeTime>

    @POST("phone/verify")
    fun verifySMSCode(@Body request: VerifySMSCodeRequest): Call<Token>

    /**
     * Call<Void> marks endpoints whose response body is not read; only success or failure matters.
     */
    @POST("push")
    fun registerPushDeviceId(@Body request: RegisterPushDeviceRequest): Call<Void>

    /** The custom app's package and version go out as the headers that the interceptor adds too. */
    @POST("push/custom")
    fun registerPushDeviceIdForCustomApp(@Body request: RegisterPushDeviceRequest,
                                         @Header("package") appPackage: String,
                                         @Header("version") appVersion: String): Call<Void>

    /**
     * The uuid fills the {uuid} segment of the path.
     */
    @DELETE("account/{uuid}")
    fun deleteAccount(@Path("uuid") uuid: String): Call<Void>

    @POST("logout")
    fun logout(): Call<Void>

    @POST("account/switch")
    fun switchAccount(@Body request: SwitchAccountRequest): Call<Void>

    @GET("account")
    fun getAccountInfo(): Call<AccountInfo>

    /**
     * Same endpoint as the method above, but it sends the token explicitly in an access_token
     * header.
     */
    @GET("account")
    fun getAccountInfo(@Header("access_token") accessToken: String): Call<AccountInfo>
}
