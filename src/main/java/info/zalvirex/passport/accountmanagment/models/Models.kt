/*
 * Gson bodies exchanged with the Passport REST API: the requests the client sends, and the
 * LifeTime, Token and AccountInfo it reads back; @SerializedName maps Kotlin names to snake_case
 * JSON keys.
 */
package info.zalvirex.passport.accountmanagment.models

import com.google.gson.annotations.SerializedName

class AddPhoneRequest(val phone: String)

/** How long the SMS code that was sent stays valid, in seconds. */
class LifeTime(val lifetime: Long)

/**
 * anonUUID may be null; by default Gson leaves null fields out of the JSON.
 */
class VerifySMSCodeRequest(
        val phone: String,
        @SerializedName("sms_code") val smsCode: String,
        @SerializedName("client_secret") val clientSecret: String,
        @SerializedName("anon_uuid") val anonUUID: String?)

class Token(@SerializedName("access_token") val accessToken: String)

class AccountInfo(val uuid: String, val phone: String)

class RegisterPushDeviceRequest(@SerializedName("push_device_id") val pushDeviceId: String)

class SwitchAccountRequest(val uuid: String)
