/*
 * Opens the phone screen and the accounts list under Robolectric with native graphics, prints
 * every visible TextView's text and hint, and saves the window as a PNG in target/. Each screen is
 * opened by its static show call, which only starts an activity; show() then builds the activity
 * from the intent that call left as the next started one, so the static call must come first.
 * Before opening the accounts list, the accounts run signs in two phones through addPhone so the
 * list has rows.
 */
package info.zalvirex.passport

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import info.zalvirex.passport.accountmanagment.GLPassport
import info.zalvirex.passport.accountslist.AccountsListActivity
import info.zalvirex.passport.phoneview.PhoneActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import soft.eac.fastpay.writePng

/**
 * The starts of the Passport screens, against the stand-in (started here when it is not running):
 * `mvn test -Dtest=PassportStart#phone` and `mvn test -Dtest=PassportStart#accounts`.
 * Each prints the screen's texts and writes its window to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PassportStart {
    private val context = RuntimeEnvironment.getApplication()

    private fun show(activityClass: Class<out android.app.Activity>, png: String) {
        // setup() and visible() attach and show the window, so the decor view is in place before
        // it is walked and drawn.
        val activity = Robolectric.buildActivity(activityClass, shadowOf(context).nextStartedActivity).setup().visible().get()
        printTexts(activity.window.decorView)
        writePng(activity.window.decorView, png)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.visibility == View.VISIBLE) println("${view.javaClass.simpleName}: ${view.text} ${view.hint ?: ""}")
        // Recursing into every child prints nested texts in layout order, depth first.
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }

    @Test
    fun phone() {
        PassportStandIn.ensureRunning()
        PhoneActivity.show(context)
        show(PhoneActivity::class.java, "target/passport-phone.png")
    }

    @Test
    fun accounts() {
        PassportStandIn.ensureRunning()
        val passport = GLPassport.configure(context, "1.0")
        listOf("79004440001", "79004440002").forEach { addPhone(passport, it) }
        AccountsListActivity.show(context)
        show(AccountsListActivity::class.java, "target/passport-accounts.png")
    }
}
