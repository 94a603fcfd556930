package info.zalvirex.passport.accountmanagment.models

/** An error of the Passport server, read from an error body {"code":…,"message":…}. */
class PassportAuthException(val code: Int, override val message: String?) : Exception(message)
