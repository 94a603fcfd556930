package soft.eac.fastpay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Puts an app into Robolectric's package manager, as a phone would have it installed. */
fun installApp(context: Context, pkg: String, label: String, scheme: String?, launchable: Boolean) {
    val pm = shadowOf(context.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    // Each app gets a plain round icon of its own colour.
    pm.setApplicationIcon(pkg, ShapeDrawable(OvalShape()).apply {
        intrinsicWidth = 48; intrinsicHeight = 48; paint.color = Color.HSVToColor(floatArrayOf(pkg.hashCode().mod(360).toFloat(), 0.7f, 0.8f))
    })
    val component = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(component)
    if (scheme != null) pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme(scheme)
    })
    if (launchable) pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Starts the activity that FastPayActivity.show asked for, as the host would, and returns the sheet's list. */
fun startShownActivity(context: Context): Pair<FragmentActivity, RecyclerView> {
    val intent = shadowOf(context as android.app.Application).nextStartedActivity
    val activity = Robolectric.buildActivity(FastPayActivity::class.java, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    val sheet = activity.supportFragmentManager.fragments.first() as FastPayDialogFragment
    val list = sheet.requireView().findViewById<RecyclerView>(R.id.rvList)
    return activity to list
}

/** The titles of the list's rows, as they are shown. */
fun RecyclerView.titles(): List<String> {
    measure(1080, 1920)
    layout(0, 0, 1080, 1920)
    return (0 until childCount).map { getChildAt(it).findViewById<android.widget.TextView>(R.id.tvTitle).text.toString() }
}
