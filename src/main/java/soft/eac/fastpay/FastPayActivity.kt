package soft.eac.fastpay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID

/** The main class to call Fast Pay SDK */
class FastPayActivity : AppCompatActivity() {
    companion object {
        private const val ARG_NEED_UPDATE = "ARG_NEED_UPDATE"

        /**
         * Lambdas cannot travel in an Intent, so each listener is kept here under a random UUID
         * and only that key is passed as an extra.
         */
        private val needUpdateListeners = mutableMapOf<String, ((Boolean) -> Unit)>()

        /**
         * Defaults for show(), read each time show() runs without explicit flags.
         */
        var isAllBanks = false
        var isAnyApps = false

        /**
         * Static method for calling SDK Fast Pay
         *
         * @param context The application context, `context` must not be null
         * @param link A payment link, `link` must not be null
         * @param title Dialog box title
         * @param isAllBanks The parameter that allows you to display all Banks
         * @param isAnyApps The parameter that allows you to open the desired banking application by mobile click
         * @param needUpdate Listener handed to the dialog as its update listener
         */
        @JvmStatic
        @JvmOverloads
        fun show(
            context: Context,
            link: String,
            title: String? = null,
            isAllBanks: Boolean = this.isAllBanks,
            isAnyApps: Boolean = this.isAnyApps,
            needUpdate: ((Boolean) -> Unit)? = null
        ) {
            val intent = Intent(context, FastPayActivity::class.java)
                .putExtra(FastPayDialogFragment.ARG_LINK, link)
            // Starting an activity from a non-Activity context, such as the application, needs NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            if (title != null)
                intent.putExtra(FastPayDialogFragment.ARG_TITLE, title)
            intent.putExtra(FastPayDialogFragment.ARG_ALL_BANKS, isAllBanks)
            intent.putExtra(FastPayDialogFragment.ARG_ANY_APPS, isAnyApps)
            if (needUpdate != null) {
                val uuid = UUID.randomUUID().toString()
                needUpdateListeners[uuid] = needUpdate
                intent.putExtra(ARG_NEED_UPDATE, uuid)
            }

            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // No dialog is restored: its listeners belong to the destroyed instance, so a recreated
        // activity shows only the dialog built below.
        super.onCreate(null)

        // apply lets the optional title and listener be set only when present.
        val dialog = FastPayDialogFragment.Builder().apply {
            argTitle?.let { setTitle(it) }
            needUpdateListener?.let { setNeedUpdateListener(it) }
        }
            .setLink(argLink)
            .setHideIcon(argHideIcon)
            .setAllBanks(isAllBanks)
            .setAnyApps(isAnyApps)
            .setCloseListener { finish() }
            .create()

        dialog.show(
            supportFragmentManager,
            UUID.randomUUID().toString()
        )
    }

    /**
     * The update listener is dropped once the activity is finishing; a recreated one still needs it.
     */
    override fun onDestroy() {
        if (isFinishing) intent?.getStringExtra(ARG_NEED_UPDATE)?.let { needUpdateListeners.remove(it) }
        super.onDestroy()
    }

    private val argTitle
        get() = intent?.getStringExtra(FastPayDialogFragment.ARG_TITLE)

    /**
     * show() never puts this extra, so it is false for activities started there.
     */
    private val argHideIcon
        get() = intent?.getBooleanExtra(FastPayDialogFragment.ARG_HIDE_ICON, false) == true

    /**
     * Inside the activity, this member shadows the companion flag, so onCreate uses the intent
     * value.
     */
    private val isAllBanks
        get() = intent?.getBooleanExtra(FastPayDialogFragment.ARG_ALL_BANKS, false) == true

    private val isAnyApps
        get() = intent?.getBooleanExtra(FastPayDialogFragment.ARG_ANY_APPS, false) == true

    /**
     * show() always puts the link, so this throws only for intents built elsewhere.
     */
    private val argLink
        get() = intent?.getStringExtra(FastPayDialogFragment.ARG_LINK)
            ?: throw IllegalArgumentException("Payment link undefined")

    private val needUpdateListener: ((Boolean) -> Unit)?
        get() {
            val key = intent?.getStringExtra(ARG_NEED_UPDATE)
            return if (key != null) needUpdateListeners[key] else null
        }
}
