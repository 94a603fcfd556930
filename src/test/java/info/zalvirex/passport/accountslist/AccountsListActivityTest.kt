package info.zalvirex.passport.accountslist

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.widget.TextView
import info.zalvirex.passport.PassportStandIn
import info.zalvirex.passport.R
import info.zalvirex.passport.RAMStorage
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.addPhone
import info.zalvirex.passport.phoneview.PhoneActivity
import info.zalvirex.passport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountsListActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun open(): AccountsListActivity {
        AccountsListActivity.show(context)
        // show() only starts the activity; Robolectric builds it from the intent that start left
        // behind.
        return Robolectric.buildActivity(AccountsListActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
    }

    @Test
    fun tapReturnsTheAccountAndMakesItCurrent() {
        PassportStandIn.ensureRunning()
        val passport = GLPassport.configure(context, "1.0")
        addPhone(passport, "79003330001")
        addPhone(passport, "79003330002")
        val activity = open()
        val list = activity.findViewById<AccountsListView>(R.id.accountsList)
        // Each direct child of the list is taken as one row whose text is a phone number.
        val rows = (0 until list.childCount).map { list.getChildAt(it) as TextView }
        assertTrue(rows.map { it.text.toString() }.containsAll(listOf("79003330001", "79003330002")))

        rows.first { it.text == "79003330001" }.performClick()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val chosen = shadowOf(activity).resultIntent.getParcelableExtra<Account>(AccountsListActivity.ACCOUNT_KEY)
        assertEquals("79003330001", chosen?.name)
        assertEquals(chosen, passport.currentAccount)
        // A call with no explicit token now returns the chosen phone, so the switch reached the
        // REST client's token too.
        assertEquals("79003330001", passport.restClient.getAccountInfo().phone)

        // The listener is still told after the screen is recreated by a rotation.
        val finished = mutableListOf<Intent?>()
        AccountsListActivity.show(context, RAMStorage.put(object : PhoneActivity.IOnFinish {
            override fun onFinish(intent: Intent?) { finished += intent }
        }))
        val back = Robolectric.buildActivity(AccountsListActivity::class.java, shadowOf(context).nextStartedActivity).setup().recreate().get()
        back.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
        assertEquals(listOf(null), finished)
    }
}
