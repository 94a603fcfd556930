/*
 * Tests the bank chooser end to end under Robolectric, using apps faked into the package manager
 * by installApp. A typical test installs apps, calls FastPayActivity.show, builds the activity
 * from the intent that show started through startShownActivity, and reads the rows' titles after a
 * forced layout. Clicks go to the row view and are checked through the intents the shadow context
 * records. The later tests call Packages and FastPayDialogFragment.open directly for availability,
 * custom packages, the store fallback and JSON parsing.
 */
package soft.eac.fastpay

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FastPayTest {
    private val context = RuntimeEnvironment.getApplication()
    private val link = "https://qr.nspk.ru/AS1000670LSS7DN18SJQDNP4B05KLJL2"

    /**
     * Two ways of counting as installed: Sberbank only handles https VIEW intents and has no
     * launcher entry, while VTB has no https filter but can be launched.
     */
    private fun installBanks() {
        installApp(context, "ru.sberbankmobile", "Сбербанк", scheme = "https", launchable = false)
        installApp(context, "ru.vtb24.mobilebanking.android", "ВТБ", scheme = null, launchable = true)
    }

    @Test
    fun payLinkOpensChosenBankAndRemembersIt() {
        installBanks()
        FastPayActivity.show(context, link)
        val (activity, list) = startShownActivity(context)
        assertEquals(listOf("ВТБ", "Сбербанк"), list.titles())

        (list.getChildAt(0).findViewById<View>(R.id.tvTitle).parent as View).performClick()
        val sent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("ru.vtb24.mobilebanking.android", sent.`package`)
        // VTB does not open the link, so it gets the link in its own schema.
        assertEquals("bank110000000005://qr.nspk.ru/AS1000670LSS7DN18SJQDNP4B05KLJL2", sent.dataString)
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE))
        shadowOf(Looper.getMainLooper()).idle()
        // Picking a bank closes the sheet, and the activity finishes once the main looper has run.
        assertTrue(activity.isFinishing)

        // The last one used goes to the end.
        FastPayActivity.show(context, link)
        // VTB came first before, and being the last one picked moves it to the end.
        assertEquals(listOf("Сбербанк", "ВТБ"), startShownActivity(context).second.titles())
    }

    @Test
    fun rotationKeepsOneSheetThatClosesTheNewActivityAndDropsItsListeners() {
        installBanks()
        FastPayActivity.show(context, link)
        val controller = Robolectric.buildActivity(FastPayActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        val first = controller.get()
        // recreate stands in for a rotation; the first instance is torn down by recreation, not
        // finished by the sheet, hence assertFalse.
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(first.isFinishing)
        val sheet = activity.supportFragmentManager.fragments.single() as FastPayDialogFragment
        // The argument is a key into the Builder's registry of close listeners; once the sheet
        // closes, the lookup at the end must return null.
        val close = sheet.requireArguments().getString("ARG_CLOSE_LISTENER")!!
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rvList)
        // titles() measures and lays out the list; without it childCount is 0 and getChildAt(0)
        // has nothing to click.
        list.titles()
        (list.getChildAt(0).findViewById<View>(R.id.tvTitle).parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertNull(FastPayDialogFragment.Builder.closeListener(close))
    }

    @Test
    fun allBanksListsTheOtherBanksAndSearchNarrowsThem() {
        installBanks()
        FastPayActivity.show(context, link, isAllBanks = true)
        val (activity, list) = startShownActivity(context)
        // The section headers count as rows, and the other banks come from the bundled list
        // although they are not installed.
        assertEquals(listOf("Установленные приложения", "ВТБ", "Сбербанк", "Остальные банки", "Т-Банк", "АЛЬФА-БАНК", "Райффайзенбанк"),
                list.titles())

        activity.supportFragmentManager.fragments.first().requireView().findViewById<EditText>(R.id.etSearch).setText("альфа")
        // The lowercase query still matches "АЛЬФА-БАНК", and both headers drop out while
        // filtering.
        assertEquals(listOf("АЛЬФА-БАНК"), list.titles())
        activity.supportFragmentManager.fragments.first().requireView().findViewById<EditText>(R.id.etSearch).setText(" ")
        // A blank query brings back all seven rows, headers included.
        assertEquals(7, list.titles().size)
    }

    @Test
    fun anyAppsListsEveryAppThatOpensTheLink() {
        installApp(context, "org.example.browser", "Браузер", scheme = "https", launchable = true)
        FastPayActivity.show(context, link)
        // An app that opens https links but is not a bank is left out by default; isAnyApps lists
        // it.
        assertEquals(listOf<String>(), startShownActivity(context).second.titles())
        FastPayActivity.show(context, link, isAnyApps = true)
        assertEquals(listOf("Браузер"), startShownActivity(context).second.titles())
    }

    @Test
    fun isAvailableOnlyWithABankApp() {
        // With no app from the bank list installed this is false.
        assertFalse(Packages.isAvailable(context))
        installApp(context, "ru.sberbankmobile", "Сбербанк", scheme = "https", launchable = false)
        assertTrue(Packages.isAvailable(context))
    }

    @Test
    fun customPackageIsListedWhenInstalled() {
        Packages.addCustomPackage(Packages.Pkg("Свой", "", "ownbank", "org.example.ownbank"))
        installApp(context, "org.example.ownbank", "Свой", scheme = null, launchable = true)
        FastPayActivity.show(context, link)
        assertEquals(listOf("Свой"), startShownActivity(context).second.titles())
    }

    @Test
    fun appThatCannotOpenFallsBackToStorePage() {
        // Makes startActivity throw when no activity resolves the intent, so open has to fall
        // back.
        shadowOf(context).checkActivities(true)
        // The store app handles the market scheme, so the fallback intent resolves.
        installApp(context, "org.example.store", "Store", scheme = "market", launchable = false)
        // The package is not installed and has no schema, so only the store page is left.
        val bank = SbpBank("Gone", null, "org.example.gone", isAvailable = true)
        assertTrue(FastPayDialogFragment.open(Packages(context), bank, link))
        assertEquals("market://details?id=org.example.gone", shadowOf(context).nextStartedActivity.dataString)
    }

    @Test
    fun bundledListParsing() {
        // bankName " A " is trimmed to "A", and a missing package_name becomes an empty string.
        val pkgs = Packages.fromJson("""{"dictionary":[{"bankName":" A ","schema":"a"},{"bankName":"B","package_name":"b"}]}""".byteInputStream())
        assertEquals(listOf("A", "B"), pkgs.map { it.bankName })
        assertEquals(listOf("", "b"), pkgs.map { it.packageName })
        // Packages(context) loads the bundled list, which has 5 entries here.
        assertEquals(5, Packages(context).packages.size)
        try {
            // A document without a dictionary key must throw JSONException.
            Packages.fromJson("{}".byteInputStream())
            throw AssertionError("no dictionary must fail")
        } catch (expected: JSONException) {
        }
    }
}
