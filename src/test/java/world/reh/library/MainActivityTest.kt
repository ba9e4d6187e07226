/*
 * Drives MainActivity under Robolectric the way a user would, finding views by their exact visible
 * text or hint and checking what the top window shows. Every helper searches the top window: the
 * last dialog still showing, or else the activity. So a tap that opens a dialog moves all later
 * lookups into that dialog. Each action then idles the main looper, so posted work and list
 * updates land before the next check. The activity is built lazily on first use, so a test can
 * replace intent before touching it.
 */
package world.reh.library

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

/** Each job of the app, driven through MainActivity as a person would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is read only when activity is first touched, so a new intent assigned before then is
     * the one the activity starts with.
     */
    private var intent = Intent(Intent.ACTION_MAIN)
    private val activity: MainActivity by lazy { Robolectric.buildActivity(MainActivity::class.java, intent).setup().get() }

    /** The top window: the last dialog still showing, else the activity's. */
    private fun top(): View = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView ?: activity.window.decorView

    /**
     * Flattens the tree depth first, with each parent before its children, so first picks the
     * outermost match in layout order. Hidden views are included, and every caller filters them
     * with isShown.
     */
    private fun views(view: View = top()): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Every TextView subclass counts, including buttons and edit boxes, and each view gives its
     * whole text as one string.
     */
    private fun texts() = views().filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Each expected string must equal some shown view's entire text. On failure the message lists
     * everything shown.
     */
    private fun shows(vararg expected: String) = assertTrue(texts().toString(), texts().containsAll(expected.toList()))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the view showing text; as with a finger, a view that takes no click passes it to its parent. */
    private fun click(text: String) {
        // Climbs from the first shown view whose text matches exactly, through its parents, until
        // one is clickable. This throws NoSuchElementException if no view shows the text or no
        // ancestor takes clicks, because the sequence ends where the parent is not a View.
        generateSequence(views().first { it.isShown && (it as? TextView)?.text?.toString() == text }) { it.parent as? View }
            .first { it.isClickable }.performClick()
        idle()
    }

    private fun type(hint: String, text: String) {
        // Matching by hint finds the box even when it is empty, and the idle that follows lets the
        // resulting search or filter run.
        views().filterIsInstance<EditText>().first { it.isShown && it.hint == hint }.setText(text)
        idle()
    }

    /** The entries the shown result list holds, through its adapter. */
    private fun results() = views().filterIsInstance<AbsListView>().first { it.isShown }.adapter
        .let { adapter -> (0 until adapter.count).mapNotNull { adapter.getItem(it) as? Entry } }

    @Test
    fun freshInstallShowsTheBundledCatalogueOnTheHomeScreen() {
        idle()
        shows("3 works · 2 poems · 2 letters · 3 characters · 3 publications")
    }

    @Test
    fun searchShowsMatchingEntriesAndTheSummary() {
        click("Catalogue")
        type("Search the catalogue", "red shadows")
        // Two of these results do not have the query in their titles, so the search also matches
        // text other than titles.
        assertEquals(listOf("Red Shadows", "Solomon Kane", "Weird Tales, August 1928"), results().map { it.title })
        shows("3 entries")
    }

    private fun open(query: String, title: String) {
        click("Catalogue")
        type("Search the catalogue", query)
        click(title)
    }

    @Test
    fun filtersChosenInTheDialogNarrowTheSearch() {
        click("Catalogue")
        // The kind spinner is found by its current item and changed by index, so this depends on
        // the order of the spinner's items.
        views().filterIsInstance<Spinner>().first { it.selectedItem == "All kinds" }.setSelection(5)
        idle()
        click("Filters")
        views().first { it is Button && it.text == "Any" }.performClick()
        idle()
        type("Filter", "gno")
        val options = views().filterIsInstance<ListView>().first { it.isShown }
        assertEquals(listOf("Gnome Press"), (0 until options.adapter.count).map(options.adapter::getItem))
        // A null view with position 0 picks the only remaining option, as a tap on that row would.
        options.performItemClick(null, 0, 0)
        idle()
        type("From", "1950")
        click("Done")
        // The summary joins the entry count with each active filter, and an open-ended year range
        // shows as the start year and a dash.
        shows("1 entry · Publisher: Gnome Press · Publication year: 1950–")
        assertEquals(listOf("The Coming of Conan"), results().map { it.title })
    }

    @Test
    fun recordsOfEachKindShowTheirConnections() {
        // open always starts again from the Catalogue tab, so each record is reached by a fresh
        // search rather than by going back.
        open("phoenix", "The Phoenix on the Sword")
        shows("Synopsis", "Weird Tales text · published text", "Weird Tales, December 1932", "Conan")
        click("Weird Tales text · published text")
        shows("11800 words · Survives", "Printed as the lead story of the issue.", "King Conan", "Conan · major role")
        open("amra", "Conan")
        shows("The Phoenix on the Sword", "Letter to H. P. Lovecraft, December 1932", "The Phoenix on the Sword — Weird Tales text · King Conan · major role")
        open("lovecraft", "Letter to H. P. Lovecraft, December 1932")
        shows("“The barbarian is the one hero I can write about without weariness.”", "— Collected letters, volume two", "The Coming of Conan")
        open("gnome", "The Coming of Conan")
        shows("A letter on the Hyborian Age · p. 12 · letter", "Publisher · Gnome Press")
        click("Cimmeria · p. 5 · poem")
        shows("Cimmeria", "poem · Poem · 1965")
        // Back leaves the poem and returns to the publication record, which is recognised by its
        // publisher line.
        activity.onBackPressed()
        idle()
        shows("Publisher · Gnome Press")
    }

    @Test
    fun aStarredEntryIsInTheLibraryUntilItIsRemoved() {
        click("Library")
        shows("Keep the discoveries you love.")
        open("pigeons", "Pigeons from Hell")
        // The star's label switches between ☆ and ★, so the same control is tapped by whichever
        // text it currently shows.
        click("☆")
        click("Library")
        assertEquals(listOf("Pigeons from Hell"), results().map { it.title })
        click("Pigeons from Hell")
        click("★")
        click("Library")
        assertEquals(emptyList<Entry>(), results())
    }

    @Test
    fun directoriesListFilterAndOpenTheirPublications() {
        click("Catalogue")
        click("Publisher directory")
        type("Filter", "gnome")
        // The row's full text, with its spacing, count and arrow, must match exactly for click to
        // find it.
        click("Gnome Press  ·  1 publications  →")
        shows("Gnome Press", "A New York small press of the 1950s.", "The Coming of Conan")
    }

    @Test
    fun aKnownNewerReleaseShowsItsNoticeAndTheUpdateNotificationOpensTheDownload() {
        // A manifest in this shape, with versionCode 12, is one that UpdatesTest shows
        // Updates.cached offers.
        RuntimeEnvironment.getApplication().getSharedPreferences("updates", 0).edit().putString("release",
            """{"package": "world.reh.library", "versionCode": 12, "versionName": "0.8.0", "url": "https://releases.example/0.8.0.apk", "notes": ""}""").commit()
        // This is set before activity is first read, so the lazy build receives the show_updates
        // extra.
        intent = Intent(Intent.ACTION_MAIN).putExtra("show_updates", true)
        // The activity starts as the notification's tap starts it, and opens the update dialog.
        activity.run { ShadowAlertDialog.getLatestAlertDialog() }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button starts an activity whose data is the manifest's url.
        assertEquals(Uri.parse("https://releases.example/0.8.0.apk"), shadowOf(activity).nextStartedActivity.data)
        shows("Story Shelf 0.8.0 is available", "Download update")
    }
}
