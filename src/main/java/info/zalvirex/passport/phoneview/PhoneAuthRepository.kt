package info.zalvirex.passport.phoneview

import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.models.LifeTime
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import java.io.IOException

/** The add phone screen's calls to the Passport server. They block, so run them off the main thread. */
class PhoneAuthRepository(private val glPassport: GLPassport) {

    @Throws(PassportAuthException::class)
    fun sendPhone(phone: String): LifeTime = glPassport.restClient.addPhoneNumber(phone)

    /** Verifies the code and hands the account it signs in to GLPassport. */
    @Throws(PassportAuthException::class, IOException::class)
    fun verify(phone: String, code: String) {
        val token = glPassport.restClient.verifyPhoneBySmsCode(phone, code, null)
        glPassport.signIn(glPassport.restClient.getAccountInfo(token.accessToken), token)
    }
}
