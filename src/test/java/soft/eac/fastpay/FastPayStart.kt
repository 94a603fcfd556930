package soft.eac.fastpay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.fragment.app.DialogFragment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start: plays the host's part (a phone with two bank apps) and shows the bottom sheet.
 * Run with `mvn test -Dtest=FastPayStart`; it prints the rows and writes target/fastpay.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FastPayStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        installApp(context, "ru.sberbankmobile", "Сбербанк", scheme = "https", launchable = false)
        installApp(context, "ru.vtb24.mobilebanking.android", "ВТБ", scheme = null, launchable = true)
        FastPayActivity.show(context, System.getProperty("link") ?: "https://qr.nspk.ru/AS1000670LSS7DN18SJQDNP4B05KLJL2")
        val (activity, list) = startShownActivity(context)
        writePng((activity.supportFragmentManager.fragments.first() as DialogFragment).requireDialog().window!!.decorView, "target/fastpay.png")
        list.titles().forEach { println("row: $it") }
    }
}

/** Draws a window's view into a PNG file (GraphicsMode NATIVE). */
fun writePng(view: View, path: String) {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("window drawn to $path")
}
