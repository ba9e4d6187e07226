package world.reh.library

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job of the app, driven through MainActivity as a person would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()

    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts() = views().filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    @Test
    fun freshInstallShowsTheBundledCatalogueOnTheHomeScreen() {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts().toString(), "3 works · 2 poems · 2 letters · 3 characters · 3 publications" in texts())
    }
}
