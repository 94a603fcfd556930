/*
 * A screen where the user types a phone number and then an SMS code. Each network step goes
 * through an AuthPresenter built on a PhoneAuthRepository over the GLPassport singleton, and this
 * activity is passed in as its IAuthView. The launch helpers put optional Params and a listener id
 * into the intent, while the listener object itself is kept in RAMStorage under that id. Success
 * and cancel both report to GLPassport, to the AccountAuthenticatorResponse if one came with the
 * intent, and to an IOnFinish listener, then set the result and finish. Once the screen is
 * finishing, onDestroy removes the listener and runs it if it is a Runnable.
 */
package info.zalvirex.passport.phoneview

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import info.zalvirex.passport.R
import info.zalvirex.passport.RAMStorage
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountmanagment.models.PassportAuthException
import kotlinx.android.parcel.Parcelize

@Suppress("unused")
class PhoneActivity : AppCompatActivity(), AuthPresenter.IAuthView {

    /**
     * A listener stored in RAMStorage gets this callback. closeSuccess passes it an Intent
     * carrying USER_PHONE_KEY, and closeFail calls it with the default null.
     */
    interface IOnFinish {
        fun onFinish(intent:Intent? = null)
    }

    /**
     * When isHideSkipButton is true, the skip button is removed with GONE and the Space beside it
     * is made visible.
     */
    @Parcelize
    class Params(var isHideSkipButton:Boolean = false): Parcelable

    /**
     * Read from the launch intent in onCreate and left null if the caller did not supply one.
     * closeSuccess calls onResult on it, and closeFail calls onError with ERROR_CODE_CANCELED.
     */
    var accountAuthenticatorResponse: AccountAuthenticatorResponse? = null

    private lateinit var presenter: AuthPresenter

    private lateinit var toolbar:Toolbar
    private lateinit var title:TextView
    private lateinit var btnAuth:Button
    private lateinit var btnSendPhone:Button
    private lateinit var etPhone: MaskedEditText
    private lateinit var etSmsCode: SMSCodeView

    companion object {
        private const val ARG_LISTENER_ID = "ARG_LISTENER_ID"
        private const val ARG_PARAMS = "ARG_PARAMS"

        /**
         * The second showForResult uses this request code when its requestCode argument is null.
         */
        const val ADD_PHONE_REQUEST_KEY = 7775
        /**
         * The result Intent stores the phone string that closeSuccess received under this key.
         */
        const val USER_PHONE_KEY = "info.zalvirex.passport.add_phone_key"

        /**
         * FLAG_ACTIVITY_NEW_TASK is added only when the context is not an Activity, because
         * Android requires that flag to start an activity from a non-activity context.
         */
        @JvmStatic
        @JvmOverloads
        fun show(context: Context, listenerId: String? = null, params:PhoneActivity.Params? = null){
            val intent = Intent(context, PhoneActivity::class.java)
            if(context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            params?.let {
                intent.putExtra(ARG_PARAMS, it)
            }
            listenerId?.let {
                intent.putExtra(ARG_LISTENER_ID, listenerId)
            }
            context.startActivity(intent)
        }

        /**
         * Clears any existing task and starts this screen as its new root. NO_HISTORY means it is
         * not kept once the user leaves it, and it is excluded from recents.
         */
        @JvmStatic
        @JvmOverloads
        fun showAsNewTask(context: Context, listenerId:String? = null, params:PhoneActivity.Params? = null) {
            val intent = Intent(context, PhoneActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            params?.let {
                intent.putExtra(ARG_PARAMS, it)
            }
            listenerId?.let {
                intent.putExtra(ARG_LISTENER_ID, it)
            }
            context.startActivity(intent)
        }

        /**
         * This overload sends no listener id, so the caller learns the outcome only through
         * onActivityResult and USER_PHONE_KEY.
         */
        @JvmStatic
        @JvmOverloads
        fun showForResult(activity: Activity, requestCode: Int, params:PhoneActivity.Params? = null) {
            val intent = Intent(activity,PhoneActivity::class.java)

            params?.let {
                intent.putExtra(ARG_PARAMS, it)
            }

            activity.startActivityForResult(intent, requestCode)
        }

        @JvmStatic
        @JvmOverloads
        fun showForResult(activity: Activity, listenerId: String? = null, requestCode: Int? = null, params:PhoneActivity.Params? = null) {

            val intent = Intent(activity, PhoneActivity::class.java)

            params?.let {
                intent.putExtra(ARG_PARAMS, it)
            }

            listenerId?.let {
                intent.putExtra(ARG_LISTENER_ID, listenerId)
            }

            activity.startActivityForResult(intent, requestCode ?: ADD_PHONE_REQUEST_KEY)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no Params extra is present, the default Params(false) is used and the skip button
        // stays visible.
        val params = intent.getParcelableExtra<Params>(ARG_PARAMS) ?: Params(false)

        accountAuthenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)

        setContentView(R.layout.passport_activity_add_phone)

        // getInstance throws IllegalStateException when GLPassport has not been configured yet. In
        // that case it is configured here with this context, so the screen also works when opened
        // first.
        val glPassport:GLPassport = try {
            GLPassport.getInstance()
        } catch (e:IllegalStateException) {
            e.printStackTrace()
            GLPassport.configure(this, "1.0")
        }
        presenter = AuthPresenter(PhoneAuthRepository(glPassport), this)

        toolbar = findViewById(R.id.auth_passport_toolbar)
        title = findViewById(R.id.auth_passport_toolbar_title)
        btnAuth = findViewById(R.id.auth_passport_btn_continue)
        btnSendPhone = findViewById(R.id.auth_passport_btn_phone_number)
        etPhone = findViewById(R.id.auth_passport_et_phone_number)
        etSmsCode = findViewById(R.id.auth_passport_sms_et_code_view)

        val space = findViewById<Space>(R.id.space)
        val skipButton = findViewById<Button>(R.id.auth_passport_btn_skip)
        skipButton.setOnClickListener{
            closeFail()
        }

        if(params.isHideSkipButton) {
            space.visibility = View.VISIBLE
            skipButton.visibility = View.GONE
        }

        setSupportActionBar(toolbar)
        toolbar.title = ""
        toolbar.subtitle = ""
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        title.setText(R.string.auth_passport_tool_bar_phone_text)

        btnSendPhone.setOnClickListener {
            // A leading 7 is added to the unmasked digits, so entering 1234567890 sends
            // 71234567890.
            presenter.sendPhone("7${etPhone.unmaskedText}")
        }
        // The button is enabled only when exactly 10 unmasked digits are present. Nine or eleven
        // digits leave it disabled.
        etPhone.setOnTextChangedListener{ _, _ ->
            btnSendPhone.isEnabled = (etPhone.unmaskedText.length == 10)
        }

        etSmsCode.setCodeListener{ valid ->
            btnAuth.isEnabled = valid
        }
        btnAuth.setOnClickListener{
            presenter.sendCode(etSmsCode.getCode())
        }

        // All three controls start disabled, and the text and code listeners or the presenter
        // enable them later.
        enableSendPhoneButton(false)
        enableAuthButton(false)
        enableSMSView(false)
    }

    /**
     * Enabling the code field also moves focus to it, so the user can type the SMS code right
     * away.
     */
    override fun enableSMSView(value:Boolean) {
        etSmsCode.isEnabled = value
        if(value) {
            etSmsCode.requestFocus()
        }
    }

    override fun enableSendPhoneButton(value:Boolean) {
        btnSendPhone.isEnabled = value
    }

    override fun enableAuthButton(value:Boolean) {
        btnAuth.isEnabled = value
    }

    /**
     * Looks up the listener without removing it, so both close paths and a recreated screen can
     * still find it. Returns null when there is no id extra or no stored entry.
     */
    private fun getListener(): Any? {
        return intent.getStringExtra(ARG_LISTENER_ID)?.let{
            RAMStorage.get(it)
        }
    }

    /**
     * Unlike getListener, this also removes the entry from RAMStorage. It is called only from
     * onDestroy of a finishing screen, so the finish callbacks can still find the listener before
     * that.
     */
    private fun popListener(): Any? {
        return intent.getStringExtra(ARG_LISTENER_ID)?.let {
            val listener = RAMStorage.get(it)
            if (listener != null) {
                RAMStorage.remove(it)
            }
            listener
        }
    }

    /**
     * A null text shows no toast at all.
     */
    private fun showToast(text: String?) {
        text?.let{
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showToast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }

    /**
     * GLPassport is told first. If that call throws, nothing after it runs, so no result is set
     * and the screen stays open.
     */
    @Throws(PassportAuthException::class)
    override fun closeSuccess(phone:String) {

        GLPassport.getInstance().onPhoneAddSuccess(phone)

        accountAuthenticatorResponse?.let{
            // The launch intent's extras are passed here, not the result data built below.
            it.onResult(this.intent.extras)
        }

        val data = Intent()
        data.putExtra(USER_PHONE_KEY, phone)

        getListener()?.let {
            (it as? IOnFinish)?.onFinish(data)
        }

        // setResult has to come before finish for the result to reach the caller's
        // onActivityResult.
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * The skip button, the back key and the toolbar Up arrow all take this path.
     */
    private fun closeFail() {

        GLPassport.getInstance().onPhoneAddCancel()

        accountAuthenticatorResponse?.let {
            it.onError(AccountManager.ERROR_CODE_CANCELED, "canceled")
        }

        val data = Intent()
        // The result here is CANCELED with an empty Intent, so it holds no USER_PHONE_KEY.
        setResult(Activity.RESULT_CANCELED, data)

        getListener()?.let {
            (it as? IOnFinish)?.onFinish()
        }

        finish()
    }

    /**
     * Once the screen is finishing, the stored listener is removed here and run only if it is a
     * Runnable. A screen recreated after rotation still finds it. An IOnFinish listener was already
     * told about the result in closeSuccess or closeFail.
     */
    override fun onDestroy() {
        presenter.onViewDestroyed()
        // isFinishing is false during a configuration change, so the listener entry is kept for
        // the recreated screen.
        if (isFinishing) popListener()?.let {
            (it as? Runnable)?.run()
        }
        super.onDestroy()
    }

    /**
     * super is not called here, so the screen closes only through the finish call in closeFail.
     */
    override fun onBackPressed() {
        closeFail()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // This is the Up arrow enabled in onCreate. It is sent through onBackPressed, so it
            // counts as a cancel.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Messages and errors are both shown as short toasts and are not styled differently.
     */
    override fun showMessage(resId: Int) {
        showToast(resId)
    }

    override fun showMessage(text: String) {
        showToast(text)
    }

    override fun showError(resId: Int) {
        showToast(resId)
    }

    override fun showError(text: String) {
        showToast(text)
    }

}
