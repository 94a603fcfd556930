/*
 * Drives two steps. sendPhone asks the repository to send an SMS and, on success, remembers the
 * phone and opens the code field; sendCode verifies a code for that remembered phone and calls
 * closeSuccess. Each step disables its button first, and either the success block or onError
 * re-enables it. Every call runs on a fresh thread and posts back through a main-looper handler.
 */
package info.zalvirex.passport.phoneview

import android.os.Handler
import android.os.Looper
import info.zalvirex.passport.R
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Runs the add phone screen: asks the server for an SMS code, then verifies it. The server is
 * called off the main thread; results reach the view on the main thread while it is alive.
 */
class AuthPresenter(private val repository: PhoneAuthRepository, view: IAuthView) {

    interface IAuthView {
        fun enableSMSView(value: Boolean)
        fun enableSendPhoneButton(value: Boolean)
        fun enableAuthButton(value: Boolean)
        fun showMessage(resId: Int)
        fun showMessage(text: String)
        fun showError(resId: Int)
        fun showError(text: String)
        @Throws(PassportAuthException::class)
        fun closeSuccess(phone: String)
    }

    /**
     * Nullable so that onViewDestroyed can drop it; every use goes through ?..
     */
    private var view: IAuthView? = view
    private var phone: String? = null
    private val handler = Handler(Looper.getMainLooper())

    fun sendPhone(phone: String) {
        view?.enableSendPhoneButton(false)
        // On failure only the button comes back; phone keeps its earlier value, so a number
        // accepted earlier remains the one sendCode verifies.
        call({ repository.sendPhone(phone) }, { view?.enableSendPhoneButton(true) }) {
            this.phone = phone
            view?.enableSendPhoneButton(true)
            view?.enableSMSView(true)
            view?.showMessage(R.string.auth_passport_code_sent)
        }
    }

    fun sendCode(code: String) {
        // Does nothing until sendPhone has succeeded once, so the code step cannot run first.
        val phone = phone ?: return
        view?.enableAuthButton(false)
        call({ repository.verify(phone, code) }, { view?.enableAuthButton(true) }) {
            view?.closeSuccess(phone)
        }
    }

    /** Late results of calls still running are dropped. */
    fun onViewDestroyed() {
        view = null
    }

    private fun <T> call(work: () -> T, onError: () -> Unit, onResult: (T) -> Unit) = thread {
        try {
            val result = work()
            // view is checked when the post runs on the main thread, not when the work ends, so a
            // view destroyed in between receives nothing.
            handler.post { if (view != null) onResult(result) }
        } catch (e: PassportAuthException) {
            handler.post {
                onError()
                // Shows the server's message when there is one, otherwise a generic string
                // resource.
                e.message?.let { view?.showError(it) } ?: view?.showError(R.string.auth_passport_error)
            }
        } catch (e: IOException) {
            // A network failure always shows the generic error, never its own text.
            handler.post {
                onError()
                view?.showError(R.string.auth_passport_error)
            }
        }
    }
}
