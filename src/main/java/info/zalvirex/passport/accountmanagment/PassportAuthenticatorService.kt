package info.zalvirex.passport.accountmanagment

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Lets the system bind the Passport authenticator, so that this app may keep Passport accounts. */
class PassportAuthenticatorService : Service() {
    private val authenticator by lazy { PassportAuthenticator(this) }

    override fun onBind(intent: Intent?): IBinder? = authenticator.iBinder
}
