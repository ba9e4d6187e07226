package world.reh.library

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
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

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(text: String) {
        views().first { it.isShown && (it as? TextView)?.text?.toString() == text }.performClick()
        idle()
    }

    private fun type(hint: String, text: String) {
        views().filterIsInstance<EditText>().first { it.isShown && it.hint == hint }.setText(text)
        idle()
    }

    /** The entries the shown result list holds, through its adapter. */
    private fun results() = views().filterIsInstance<AbsListView>().first { it.isShown }.adapter
        .let { adapter -> (0 until adapter.count).mapNotNull { adapter.getItem(it) as? Entry } }

    @Test
    fun freshInstallShowsTheBundledCatalogueOnTheHomeScreen() {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts().toString(), "3 works · 2 poems · 2 letters · 3 characters · 3 publications" in texts())
    }

    @Test
    fun searchShowsMatchingEntriesAndTheSummary() {
        click("Catalogue")
        type("Search the catalogue", "red shadows")
        assertEquals(listOf("Red Shadows", "Solomon Kane", "Weird Tales, August 1928"), results().map { it.title })
        assertTrue(texts().toString(), "3 entries" in texts())
    }
}
