package info.zalvirex.passport.phoneview

import android.app.Activity
import android.content.Intent
import android.widget.Button
import info.zalvirex.passport.PassportStandIn
import info.zalvirex.passport.R
import info.zalvirex.passport.RAMStorage
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every listener registered through open() appends here, so two screens opened in one test
     * share the list.
     */
    private val finished = mutableListOf<Intent?>()

    @Before
    fun standIn() = PassportStandIn.ensureRunning()

    private fun open(rotate: Boolean = false): PhoneActivity {
        val listenerId = RAMStorage.put(object : PhoneActivity.IOnFinish {
            override fun onFinish(intent: Intent?) { finished += intent }
        })
        PhoneActivity.show(context, listenerId)
        val controller = Robolectric.buildActivity(PhoneActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        // recreate() destroys and rebuilds the activity as a rotation does, and the rebuilt screen
        // must still reach the same listener.
        return (if (rotate) controller.recreate() else controller).get()
    }

    @Test
    fun addPhoneWithTheSmsCode() {
        val activity = open()
        val phone = activity.findViewById<MaskedEditText>(R.id.auth_passport_et_phone_number)
        val send = activity.findViewById<Button>(R.id.auth_passport_btn_phone_number)
        val code = activity.findViewById<SMSCodeView>(R.id.auth_passport_sms_et_code_view)
        val auth = activity.findViewById<Button>(R.id.auth_passport_btn_continue)
        // Nine digits are one short of a full number, so send stays disabled; ten enable it and
        // show as "(900) 222-00-01".
        phone.setText("900222000")
        assertFalse(send.isEnabled)
        phone.setText("9002220001")
        assertEquals("(900) 222-00-01", phone.text.toString())
        assertTrue(send.isEnabled)
        assertFalse(code.isEnabled)

        send.performClick()
        waitFor { code.isEnabled }
        val right = PassportStandIn.code("79002220001")
        // Chooses a four-digit code that differs from the right one: "1111" when the right code is
        // "0000", otherwise "0000".
        code.setText(if (right == "0000") "1111" else "0000")
        auth.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Wrong SMS code" }

        code.setText(right)
        assertTrue(auth.isEnabled)
        auth.performClick()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("79002220001", shadowOf(activity).resultIntent.getStringExtra(PhoneActivity.USER_PHONE_KEY))
        assertEquals("79002220001", finished.single()?.getStringExtra(PhoneActivity.USER_PHONE_KEY))
        // The successful verify also signed the account into GLPassport, which is why it is now
        // current.
        assertEquals("79002220001", GLPassport.getInstance().currentAccount?.name)
    }

    @Test
    fun skipAndBackCancel() {
        val activity = open()
        activity.findViewById<Button>(R.id.auth_passport_btn_skip).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // Skip hands the listener a null intent; single() also checks it was called exactly once.
        assertNull(finished.single())
        val second = open()
        second.onBackPressed()
        assertTrue(second.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).resultCode)
    }

    @Test
    fun listenerIsToldAfterRotation() {
        open(rotate = true).findViewById<Button>(R.id.auth_passport_btn_skip).performClick()
        assertNull(finished.single())
    }

    @Test
    fun codeIsCompleteAtFourDigitsAndPhoneKeepsTenDigits() {
        val activity = open()
        val states = mutableListOf<Boolean>()
        activity.findViewById<SMSCodeView>(R.id.auth_passport_sms_et_code_view).apply {
            setCodeListener { states += it }
            setText("123")
            setText("1234")
            setText("12345")
            assertEquals("1234", getCode())
        }
        // "123" reports false and "1234" reports true. "12345" is cut to "1234" by the length
        // filter, so it reports true again and getCode stays "1234".
        assertEquals(listOf(false, true, true), states)
        val phone = activity.findViewById<MaskedEditText>(R.id.auth_passport_et_phone_number)
        // Of the twelve digits typed, only the first ten, 7900222000, remain in unmaskedText.
        phone.setText("+7 900 222 00 019")
        assertEquals("7900222000", phone.unmaskedText)
    }

    @Test
    fun lateResultAfterDestroyIsIgnored() {
        val seen = mutableListOf<String>()
        // Records, in order, each call the presenter makes on its view.
        val view = object : AuthPresenter.IAuthView {
            override fun enableSMSView(value: Boolean) { seen += "sms $value" }
            override fun enableSendPhoneButton(value: Boolean) { seen += "send $value" }
            override fun enableAuthButton(value: Boolean) { seen += "auth $value" }
            override fun showMessage(resId: Int) { seen += "message" }
            override fun showMessage(text: String) { seen += "message" }
            override fun showError(resId: Int) { seen += "error" }
            override fun showError(text: String) { seen += "error" }
            override fun closeSuccess(phone: String) { seen += "close" }
        }
        val presenter = AuthPresenter(PhoneAuthRepository(GLPassport.configure(context, "1.0")), view)
        presenter.sendPhone("79002220009")
        // Once the view is destroyed, the late result must not reach it; only the "send false"
        // from sendPhone itself may be recorded.
        presenter.onViewDestroyed()
        // The stand-in made the code; its answer then reaches the presenter.
        waitFor { runCatching { PassportStandIn.code("79002220009") }.isSuccess }
        // The pause and one more looper pass let any posted callback run before the check.
        Thread.sleep(300)
        waitFor { true }
        assertEquals(listOf("send false"), seen)
    }
}
