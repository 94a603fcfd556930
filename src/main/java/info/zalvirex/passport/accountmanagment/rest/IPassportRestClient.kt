/*
 * Synchronous client of the Passport server: each method returns its result directly, so callers
 * such as AccountsListView and AuthPresenter run it off the main thread. @Throws declares the
 * checked exceptions for Java callers; server errors arrive as PassportAuthException.
 */
package info.zalvirex.passport.accountmanagment.rest

import info.zalvirex.passport.accountmanagment.models.AccountInfo
import info.zalvirex.passport.accountmanagment.models.LifeTime
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import info.zalvirex.passport.accountmanagment.models.Token
import java.io.IOException

interface IPassportRestClient {
    @Throws(PassportAuthException::class)
    fun addPhoneNumber(phone: String): LifeTime

    @Throws(PassportAuthException::class)
    fun verifyPhoneBySmsCode(phone: String, smsCode: String, anonUUID: String?): Token

    /**
     * Reports success as a Boolean and declares no exception, unlike the other calls.
     */
    fun registerPushDeviceId(pushDeviceID: String): Boolean

    fun registerPushDeviceId(pushDeviceID: String, appPackage: String, appVersion: String): Boolean

    @Throws(PassportAuthException::class)
    fun deleteAccount(uuid: String)

    @Throws(PassportAuthException::class)
    fun logout()

    @Throws(PassportAuthException::class)
    fun switchAccount(uuid: String)

    @Throws(PassportAuthException::class, IOException::class)
    fun getAccountInfo(): AccountInfo

    /**
     * Sends the given token instead of relying on the current account's.
     */
    @Throws(PassportAuthException::class, IOException::class)
    fun getAccountInfo(accessToken: String): AccountInfo
}
