package world.reh.library

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command, not a test: `mvn -B test -Dtest=Start#start` launches MainActivity in
 * Robolectric as Android's launcher does, waits for the app and catalogue update checks, and
 * prints the text of each visible view in screen order. `-Dtest=Start#catalogue` makes the bundled
 * src/main/assets/catalogue.db from stubs/catalogue.json with the app's own CatalogueUpdates.build.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("world.reh.library", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val root = activity.window.decorView
        val deadline = System.currentTimeMillis() + 60_000
        fun screen() = buildList { collect(root, this) }
        fun checked() = screen().none { it.startsWith("Checking") } &&
            (activity.getSharedPreferences("updates", 0).contains("checked") || screen().any { it.startsWith("Could not check") })
        do {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        } while (!checked() && System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        screen().forEach(::println)
    }

    /** The text of each visible view, or an empty box's hint in brackets; siblings top to bottom. */
    private fun collect(view: View, lines: MutableList<String>) {
        if (!view.isShown) return
        if (view is EditText && view.text.isEmpty()) lines += "[${view.hint}]"
        else if (view is TextView && view.text.isNotBlank()) lines += view.text.toString()
        if (view is ViewGroup) (0 until view.childCount).map(view::getChildAt)
            .sortedBy { child -> IntArray(2).also(child::getLocationOnScreen)[1] }.forEach { collect(it, lines) }
    }

    @Test
    fun catalogue() {
        val json = File("stubs/catalogue.json")
        val counts = JSONObject(json.readText()).getJSONObject("counts")
        val info = JSONObject().put("counts", counts).put("generated_at", "2026-12-17T00:00:00Z").put("revision", "bundled")
        val target = File("src/main/assets/catalogue.db")
        CatalogueUpdates.build(RuntimeEnvironment.getApplication(), json, target, info)
        println("Wrote $target")
    }
}
