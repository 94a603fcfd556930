package info.zalvirex.passport.accountmanagment

import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import info.zalvirex.passport.PassportStandIn
import info.zalvirex.passport.R
import info.zalvirex.passport.phoneview.MaskedEditText
import info.zalvirex.passport.phoneview.PhoneActivity
import info.zalvirex.passport.phoneview.SMSCodeView
import info.zalvirex.passport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PassportAuthenticatorTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds "intent", "result" or "error <code>" for each reply, in the order they arrive.
     */
    private val answers = mutableListOf<String>()
    /**
     * The intent of the latest onResult, or null when that result carried none.
     */
    private var screen: Intent? = null

    /** Binds the service as the system does and asks it to add an account: the screen it answers with. */
    private fun addAccount(): PhoneActivity {
        val bind = Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
        val binder = Robolectric.buildService(PassportAuthenticatorService::class.java, bind).create().get().onBind(bind)
        val response = object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(value: Bundle?) {
                // A bundle holding KEY_INTENT asks for a screen to be shown; any other bundle is a
                // final result.
                screen = value?.getParcelable(AccountManager.KEY_INTENT)
                answers += if (screen != null) "intent" else "result"
            }
            override fun onRequestContinued() {}
            override fun onError(code: Int, message: String?) { answers += "error $code" }
        }
        IAccountAuthenticator.Stub.asInterface(binder)
                .addAccount(response, context.getString(R.string.passport_account_type), null, null, Bundle())
        val intent = screen!!
        // Fails unless the reply named PhoneActivity as the screen to open.
        assertEquals(PhoneActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(PhoneActivity::class.java, intent).setup().get()
    }

    @Test
    fun addAccountOpensThePhoneScreenWhichAnswersTheResponse() {
        PassportStandIn.ensureRunning()
        shadowOf(context).grantPermissions("android.permission.ACCOUNT_MANAGER")
        val services = context.packageManager.queryIntentServices(
                Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.packageName), PackageManager.GET_META_DATA)
        assertEquals(R.xml.passport_authenticator, services.single().serviceInfo.metaData
                .getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME))

        val activity = addAccount()
        activity.findViewById<MaskedEditText>(R.id.auth_passport_et_phone_number).setText("9004440001")
        activity.findViewById<Button>(R.id.auth_passport_btn_phone_number).performClick()
        val code = activity.findViewById<SMSCodeView>(R.id.auth_passport_sms_et_code_view)
        waitFor { code.isEnabled }
        code.setText(PassportStandIn.code("79004440001"))
        activity.findViewById<Button>(R.id.auth_passport_btn_continue).performClick()
        waitFor { activity.isFinishing }

        addAccount().findViewById<Button>(R.id.auth_passport_btn_skip).performClick()
        // The first request opens the screen, finishing the phone flow sends a result, the second
        // request opens it again, and skip answers with ERROR_CODE_CANCELED.
        assertEquals(listOf("intent", "result", "intent", "error ${AccountManager.ERROR_CODE_CANCELED}"), answers)
    }
}
