/*
 * Shows a screen listing accounts and returns the account the user picks. The static helpers start
 * it in three ways: normally, as a fresh cleared task, or for a result. Each can carry a listener
 * id that points at an object held in RAMStorage. When the list view reports a choice, the account
 * goes into a result Intent under ACCOUNT_KEY. That Intent is handed to the listener if it is a
 * PhoneActivity.IOnFinish, returned with RESULT_OK, and the screen finishes. Back or up instead
 * notifies the listener without data and returns RESULT_CANCELED.
 */
package info.zalvirex.passport.accountslist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import info.zalvirex.passport.R
import info.zalvirex.passport.RAMStorage
import info.zalvirex.passport.phoneview.PhoneActivity

internal class AccountsListActivity : AppCompatActivity() {
    companion object {
        private const val ARG_LISTENER_ID = "ARG_LISTENER_ID"

        const val ACCOUNT_KEY = "info.zalvirex.passport.select_account_key"
        const val SELECT_ACCOUNT_REQUEST_KEY = 7776

        @JvmStatic
        @JvmOverloads
        fun show(context: Context, listenerId: String? = null) {
            val intent = Intent(context, AccountsListActivity::class.java)
            // A non-Activity context such as an application or service needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity, while an Activity context lets the
            // screen join the caller's task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            listenerId?.apply { intent.putExtra(ARG_LISTENER_ID, this) }
            context.startActivity(intent)
        }

        @JvmStatic
        @JvmOverloads
        fun showAsNewTask(context: Context, listenerId: String? = null) {
            val intent = Intent(context, AccountsListActivity::class.java)
            // Together these flags wipe the existing task so this screen is its only activity,
            // drop the screen from the back stack once the user leaves it, and keep it out of
            // recents.
            with(intent) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                listenerId?.apply { intent.putExtra(ARG_LISTENER_ID, this) }
            }
            context.startActivity(intent)
        }

        @JvmOverloads
        @JvmStatic
        fun showForResult(activity: Activity, listenerId: String? = null, requestCode: Int? = null) {
            val intent = Intent(activity, AccountsListActivity::class.java)
            listenerId?.apply { intent.putExtra(ARG_LISTENER_ID, this) }
            // A null requestCode falls back to 7776, so the caller should compare against
            // SELECT_ACCOUNT_REQUEST_KEY in onActivityResult.
            activity.startActivityForResult(intent, requestCode ?: SELECT_ACCOUNT_REQUEST_KEY)
        }

        /**
         * Starts the screen for a result with no listener id, so only the caller's
         * onActivityResult learns of the choice.
         */
        @JvmStatic
        fun showForResult(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, AccountsListActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var toolbar: Toolbar
    private lateinit var titleView: TextView
    private var accountsListView: AccountsListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_select)
        toolbar = findViewById(R.id.accounts_passport_toolbar)
        // The toolbar's own title is blanked and hidden so that only the custom titleView shows
        // text.
        toolbar.title = ""
        toolbar.subtitle = ""
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        titleView = findViewById(R.id.auth_passport_toolbar_title)
        titleView.setText(R.string.auth_passport_accounts_toolbar_text)

        accountsListView = findViewById(R.id.accountsList)
        accountsListView?.apply {
            // The picked account is sent to both the listener and the caller's result before
            // finish, so both paths see the same data Intent.
            this.onFinishListener = { acc ->
                val data = Intent()
                data.putExtra(ACCOUNT_KEY, acc)
                (getListener() as? PhoneActivity.IOnFinish)?.onFinish(data)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // The home arrow goes through onBackPressed so that it cancels and notifies the listener
        // exactly as the back key does.
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        val data = Intent()
        (getListener() as? PhoneActivity.IOnFinish)?.onFinish()
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(Activity.RESULT_CANCELED, data)
        super.onBackPressed()
    }

    /**
     * The listener is removed from RAMStorage only here, once the screen is finishing, so a screen
     * recreated after rotation still finds it. If it is a Runnable, it runs once as the screen goes
     * away.
     */
    override fun onDestroy() {
        if (isFinishing) (popListener() as? Runnable)?.run()
        super.onDestroy()
    }

    /**
     * Returns null when no id was passed or nothing is stored under it, and leaves the entry in
     * place for onDestroy.
     */
    private fun getListener() =
        intent.getStringExtra(ARG_LISTENER_ID)
                ?.let { RAMStorage.get(it) }

    // Returns the stored listener and removes it from the storage
    private fun popListener() =
        intent.getStringExtra(ARG_LISTENER_ID)
                ?.let { id -> RAMStorage.get(id)?.also { RAMStorage.remove(id) } }
}
