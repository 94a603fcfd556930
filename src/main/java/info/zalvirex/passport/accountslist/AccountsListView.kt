/*
 * Builds one TextView per account, read once at construction, so accounts added later need a new
 * view. GLPassport must be configured before the view is inflated, because the constructor calls
 * getInstance. A tap calls the server on a new thread and, on success, posts back to set
 * GLPassport.currentAccount and invoke the listener; a PassportAuthException becomes a toast.
 */
package info.zalvirex.passport.accountslist

import android.accounts.Account
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import kotlin.concurrent.thread

/**
 * The accounts of GLPassport, one row each. A tap switches the server to that account, makes it
 * the current one and hands it to onFinishListener.
 */
class AccountsListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs) {

    var onFinishListener: ((Account) -> Unit)? = null

    private val glPassport = GLPassport.getInstance()

    init {
        orientation = VERTICAL
        glPassport.accounts.forEach { account ->
            addView(TextView(context).apply {
                text = account.name
                textSize = 18f
                setPadding(48, 36, 48, 36)
                setOnClickListener { select(account) }
            })
        }
    }

    /**
     * Each tap starts its own thread for the blocking server call.
     */
    private fun select(account: Account) = thread {
        try {
            glPassport.restClient.switchAccount(glPassport.uuid(account) ?: "")
            // post runs the block on the UI thread, so the current account changes only after the
            // server has accepted the switch.
            post {
                glPassport.currentAccount = account
                onFinishListener?.invoke(account)
            }
        } catch (e: PassportAuthException) {
            post { Toast.makeText(context, e.message ?: "", Toast.LENGTH_SHORT).show() }
        }
    }
}
