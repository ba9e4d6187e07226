/*
 * Runs the whole app as one activity that builds every screen in code. A back stack of Route
 * values decides which builder render calls, and each builder returns a view tree that replaces
 * the content frame above a fixed three-tab bar. Builders read the Catalogue and write what the
 * user types or picks straight into the current route, so query, filters and scroll position
 * survive going back. navigate saves the scroll position before pushing, and render restores it
 * after layout. Favourites live in the "library" preferences, and update checks report back on the
 * UI thread through the notice panel or a status message.
 */
package world.reh.library

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.net.URL
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class MainActivity : Activity() {
    /**
     * Set once in onCreate. tablet picks a grid over a list for search results, and wide narrows
     * that grid to one column below 1200dp.
     */
    var tablet = false
    var wide = false
    val ink = Color.rgb(33, 28, 24)
    val muted = Color.rgb(104, 96, 88)
    private val accent = Color.rgb(122, 38, 30)
    private lateinit var catalogue: Catalogue
    private lateinit var content: FrameLayout
    /** The back stack; its last route is the screen on show. */
    private val stack = mutableListOf(Route())
    private val route get() = stack.last()
    /** The list or page whose position Route.position keeps. */
    private var scroller: View? = null
    /**
     * The home screen's update panel. render clears it, so update reports that arrive while
     * another screen is shown draw nothing; home sets it again.
     */
    private var notice: LinearLayout? = null
    private var release: AppRelease? = null
    private var releaseError: String? = null
    /**
     * Status line of the last catalogue check, shown on home until the next check replaces it.
     */
    private var catalogueMessage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A smallest width of 600dp marks a tablet, and a current width of 840dp marks wide, so
        // rotating can change wide but not tablet.
        tablet = resources.configuration.smallestScreenWidthDp >= 600
        wide = resources.configuration.screenWidthDp >= 840
        catalogue = Catalogue(this)
        content = FrameLayout(this)
        val bar = LinearLayout(this)
        listOf("Home", "Catalogue", "Library").forEachIndexed { tab, name ->
            bar.addView(button(name) {
                hideKeyboard()
                // Reuses the latest route of that tab with no entry open, copied so its query and
                // filters come along, or else a fresh Route for the tab. Either way it is pushed,
                // so back returns to the screen the user left.
                navigate(stack.lastOrNull { it.tab == tab && it.id.isEmpty() }?.copy() ?: Route(tab))
            }, LinearLayout.LayoutParams(0, dp(52), 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bar)
        })
        // The check draws the screen with its "Checking" line; otherwise it is drawn here.
        if (CatalogueUpdates.automatic(this) && CatalogueUpdates.due(this)) checkCatalogue() else render()
        if (!Updates.notificationsAllowed(this)) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // The callback may arrive while another screen is shown; showNotice then does nothing
        // because notice is null.
        Updates.initialize(this) { found, error ->
            // A failed check leaves the release already known in place.
            if (error == null) release = found
            releaseError = error
            showNotice()
        }
        // Handles a launch intent that asks for the update details; onNewIntent does the same for
        // later intents.
        showUpdates(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showUpdates(intent)
    }

    override fun onResume() {
        super.onResume()
        // Reloads only when the active catalogue file differs by path from the loaded one, so
        // resuming without a new file keeps the screen and its state.
        CatalogueUpdates.activeFile(this)?.takeIf { it.path != catalogue.filePath }?.let {
            catalogue.reload(it)
            render()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With one route left, the system handles back. Otherwise the top route is dropped and the
        // one below is drawn with its saved query and position.
        if (stack.size < 2) return super.onBackPressed()
        stack.removeAt(stack.lastIndex)
        render()
    }

    /**
     * Converts dp to pixels, rounded: at density 2.75, dp(52) gives 143.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    fun column(padding: Int) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
    }

    fun label(text: String, size: Int, colour: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = size.toFloat()
        setTextColor(colour)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun spacer(parent: LinearLayout, height: Int) = parent.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))

    fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        gravity = Gravity.CENTER
        setOnClickListener { action() }
    }

    fun hideKeyboard() {
        currentFocus?.let { getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(it.windowToken, 0) }
    }

    fun navigate(route: Route) {
        // Stores where the current screen is scrolled in the route being left: the first visible
        // row for lists and grids, the pixel offset for pages, or 0 if nothing scrolls. Going back
        // restores it.
        this.route.position = (scroller as? AbsListView)?.firstVisiblePosition ?: scroller?.scrollY ?: 0
        stack += route
        render()
    }

    /**
     * Rebuilds the current screen from scratch on every call, and each builder sets scroller to
     * its scrolling view.
     */
    private fun render() {
        notice = null
        val route = route
        val screen = when {
            // The record prefix is tested first because it also starts with "@directory/";
            // otherwise "@directory/record/x" would open a directory list of kind "record/x". Text
            // routes also carry the work id, so textId is tested before id.
            route.id.startsWith("@directory/record/") -> directoryRecord(route.id.removePrefix("@directory/record/"))
            route.id.startsWith("@directory/") -> directoryList(route.id.removePrefix("@directory/"))
            route.textId.isNotEmpty() -> textRecord(route.id, route.textId)
            route.id.isNotEmpty() -> record(route.id)
            // Tab 0 is home. Tab 2 searches only saved entries, and tab 1 searches the whole
            // catalogue.
            route.tab == 0 -> home()
            else -> searchScreen(route.tab == 2)
        }
        content.removeAllViews()
        content.addView(screen)
        val position = route.position
        val view = scroller
        // Posted so the saved row or offset is applied after the new screen has been laid out.
        view?.post { if (view is AbsListView) view.setSelection(position) else view.scrollTo(0, position) }
    }

    /**
     * Wraps a padded column in a ScrollView and makes it the scroller, so home and record pages
     * keep their scroll offset.
     */
    private fun page(build: LinearLayout.() -> Unit) = ScrollView(this).apply {
        addView(column(16).apply(build))
        scroller = this
    }

    private fun LinearLayout.heading(text: String) {
        spacer(this, 16)
        addView(label(text, 18, ink, bold = true))
    }

    private fun LinearLayout.cards(title: String, entries: List<Entry>) {
        // An empty list adds nothing, not even the heading.
        if (entries.isEmpty()) return
        heading(title)
        entries.forEach { addView(entryCard(it, "")) }
    }

    private fun LinearLayout.sections(sections: List<PublicSection>) = sections.forEach {
        heading(it.heading)
        addView(label(it.content, 15, ink))
    }

    private fun LinearLayout.web(url: String) {
        if (url.isNotBlank()) addView(button("Open web page") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) })
    }

    private fun LinearLayout.preview(entry: Entry, words: Int) {
        val preview = catalogue.preview(entry)
        if (preview.text.isBlank()) return
        // Quotes the first words of the preview. Under it goes the attribution, or, when there is
        // none and only the opening is given, a note saying so.
        addView(label("“${PublicExcerpts.words(preview.text, words)}”", 14, ink))
        if (preview.attribution.isNotBlank()) addView(label("— ${preview.attribution}", 12, muted))
        else if (preview.openingOnly) addView(label("The opening of the letter", 12, muted))
    }

    private fun edit(text: String, hint: String, number: Boolean = false, changed: (String) -> Unit) = EditText(this).apply {
        // The text is set before the watcher is added, so filling in the saved value does not call
        // changed; after that, every keystroke does.
        setText(text)
        this.hint = hint
        setSingleLine()
        if (number) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(value: Editable?) = changed(value.toString())
        })
    }

    /** A drop-down of options shown under names; pick runs only when the choice changes. */
    private fun choice(options: List<String>, names: List<String>, selected: String, pick: (String) -> Unit) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, names)
        // A selection not among the options falls back to the first option, and false skips
        // animating to it.
        setSelection(options.indexOf(selected).coerceAtLeast(0), false)
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Starts at the option shown, so the selection callback the spinner sends when it is
            // first laid out does not call pick.
            var current = options[selectedItemPosition]
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (options[position] != current) pick(options[position].also { current = it })
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun row(vararg views: View) = LinearLayout(this).apply {
        views.forEach { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
    }

    /** The ids of the entries saved in the library. */
    private fun saved() = getSharedPreferences("library", MODE_PRIVATE).getStringSet("favorites", emptySet()).orEmpty()

    private fun star(id: String): TextView {
        // lateinit because the click handler changes the button's own text.
        lateinit var star: TextView
        star = button(if (id in saved()) "★" else "☆") {
            // Reads the set again on each tap and writes a new set rather than changing the one
            // preferences returned. Only the star is redrawn, not the screen.
            val favorites = saved()
            val on = id !in favorites
            getSharedPreferences("library", MODE_PRIVATE).edit().putStringSet("favorites", if (on) favorites + id else favorites - id).apply()
            star.text = if (on) "★" else "☆"
        }
        return star
    }

    fun entryCard(entry: Entry, query: String, textOnly: Boolean = false): View {
        val card = LinearLayout(this).apply {
            setPadding(dp(8), dp(10), dp(8), dp(10))
            setOnClickListener {
                hideKeyboard()
                navigate(Route(route.tab, entry.id))
            }
        }
        // Each card fetches its image on its own thread. Any failure to open or decode leaves the
        // image empty, and a decoded bitmap is set on the UI thread.
        if (!textOnly) card.addView(ImageView(this).also { image ->
            if (entry.image.isNotBlank()) thread {
                runCatching { URL(entry.image).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
                    ?.let { runOnUiThread { image.setImageBitmap(it) } }
            }
        }, LinearLayout.LayoutParams(dp(56), dp(56)))
        val text = column(0).apply {
            setPadding(dp(8), 0, dp(8), 0)
            // Joins kind and recorded type with " · " after dropping blanks, so "work" with an
            // empty type shows just "work".
            addView(label(listOf(entry.kind, catalogue.recordedType(entry)).filter { it.isNotBlank() }.joinToString(" · "), 12, muted))
            addView(label(entry.title, 17, ink, bold = true))
            if (entry.subtitle.isNotBlank()) addView(label(entry.subtitle, 14, ink))
            if (entry.year > 0) addView(label(entry.year.toString(), 13, muted))
            // Only searches with text show why the entry matched.
            if (query.isNotBlank()) SearchRelevance.explanation(entry, query).takeIf { it.isNotEmpty() }?.let { addView(label(it, 12, accent)) }
            preview(entry, 24)
            if (entry.description.isNotBlank()) addView(label(PublicExcerpts.words(entry.description, 30), 13, muted))
        }
        card.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(star(entry.id), LinearLayout.LayoutParams(dp(48), dp(48)))
        return card
    }

    private fun home() = page {
        addView(ImageView(this@MainActivity).apply {
            setImageResource(R.drawable.howard_portrait)
            contentDescription = "Portrait of Robert E. Howard"
            setOnClickListener { zoom() }
        }, LinearLayout.LayoutParams(dp(120), dp(160)))
        addView(label("Robert E. Howard", 26, ink, bold = true))
        // One count per kind, with "s" appended to the kind's name, as in "12 works".
        addView(label(CatalogueUpdates.kinds.joinToString(" · ") { "${catalogue.count(it)} ${it}s" }, 15, ink))
        addView(label("Catalogue listing of ${catalogue.listingDate}", 13, muted))
        // Empty container for the update notice. It is filled now and again whenever an update
        // check reports.
        notice = column(0).also { addView(it) }
        showNotice()
        heading("From the works")
        catalogue.randomWorks().forEach { addView(entryCard(it, "")) }
        heading("Catalogue updates")
        addView(label(CatalogueUpdates.status(this@MainActivity), 13, muted))
        addView(Switch(this@MainActivity).apply {
            text = "Check automatically"
            isChecked = CatalogueUpdates.automatic(this@MainActivity)
            setOnCheckedChangeListener { _, on -> CatalogueUpdates.setAutomatic(this@MainActivity, on) }
        })
        addView(button("Check for catalogue updates") { checkCatalogue() })
        if (catalogueMessage.isNotEmpty()) addView(label(catalogueMessage, 14, ink))
    }

    /** The portrait at full size, scaled by pinching. */
    private fun zoom() {
        val image = ImageView(this).apply { setImageResource(R.drawable.howard_portrait) }
        val detector = ScaleGestureDetector(this, PublicImageScaleListener(image))
        image.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
        Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply { setContentView(image) }.show()
    }

    private fun showNotice() {
        // Acts only while home is shown. The panel is redrawn whole, so repeated reports replace
        // earlier ones rather than adding to them.
        val notice = notice ?: return
        notice.removeAllViews()
        val found = release
        if (found != null) {
            notice.addView(label("Story Shelf ${found.version} is available", 16, ink, bold = true))
            notice.addView(button("Download update") { Updates.show(this, found) })
        }
        releaseError?.let { notice.addView(label(it, 13, muted)) }
    }

    private fun showUpdates(intent: Intent) {
        // Only intents with show_updates set to true clear the notification and open the cached
        // release, if there is one.
        if (!intent.getBooleanExtra("show_updates", false)) return
        Updates.clearNotification(this)
        Updates.cached(this)?.let { Updates.show(this, it) }
    }

    private fun checkCatalogue() {
        // The render below shows this at once; the message is replaced when the check finishes.
        catalogueMessage = "Checking for catalogue updates…"
        render()
        thread {
            // The check runs off the UI thread. A null result means nothing new. Any other result
            // is loaded into the catalogue before the redraw. An exception becomes the message
            // shown, or a generic one if it has none.
            val result = runCatching { CatalogueUpdates.check(applicationContext) }
            runOnUiThread {
                result.getOrNull()?.let(catalogue::reload)
                catalogueMessage = result.fold(
                    { if (it == null) "The catalogue is up to date." else "The catalogue was updated." },
                    { it.message ?: "The catalogue could not be updated." },
                )
                render()
            }
        }
    }

    private fun searchScreen(library: Boolean): View {
        val route = route
        val summary = label("", 13, muted)
        val results: AbsListView = if (tablet) GridView(this).apply {
            // Width 900dp (wide) gives one column, while 700dp (not wide) or 1300dp gives two.
            numColumns = if (wide && resources.configuration.screenWidthDp < 1200) 1 else 2
            horizontalSpacing = dp(12)
            verticalSpacing = dp(12)
        } else ListView(this)
        // Shared with the results adapter; every new search starts again at 60 results.
        val limit = Ref.IntRef().apply { element = 60 }
        val search = { limit.element = 60; updateSearch(summary, library, limit, results) }
        val top = column(8)
        // Typing writes the query into the route and reruns the search without rebuilding the
        // screen, so the box keeps its focus.
        top.addView(edit(route.query, if (library) "Search your library" else "Search the catalogue") { route.query = it; search() })
        if (!library) {
            val genres = catalogue.genres()
            top.addView(row(
                choice(listOf("") + CatalogueUpdates.kinds, listOf("All kinds", "Works", "Poems", "Letters", "Characters", "Publications"), route.kind) { route.kind = it; render() },
                choice(listOf("") + genres, listOf("All genres") + genres, route.genre) { route.genre = it; search() },
            ))
            top.addView(row(
                edit(if (route.from > 0) "${route.from}" else "", "Year from", true) { route.from = it.toIntOrNull() ?: 0; search() },
                edit(if (route.to > 0) "${route.to}" else "", "Year to", true) { route.to = it.toIntOrNull() ?: 0; search() },
            ))
            top.addView(row(*listOfNotNull(
                if (route.kind.isEmpty()) null else button("Filters") { filters(route) },
                button("Publisher directory") { navigate(Route(1, "@directory/publisher")) },
                button("Series directory") { navigate(Route(1, "@directory/series")) },
            ).toTypedArray()))
        }
        top.addView(summary)
        search()
        scroller = results
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(top)
            addView(results, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    fun updateSearch(summary: TextView, library: Boolean, limit: Ref.IntRef, results: AbsListView) {
        val route = route
        // A null favourites set searches the whole catalogue, while the library passes the saved
        // ids.
        val page = catalogue.search(route.query, route.kind, route.genre, route.from, route.to, if (library) saved() else null, limit.element, route.filters)
        // Gives "1 entry" or "3 entries", followed by " · " and the filter description unless that
        // description is empty.
        summary.text = listOf("${page.total} ${if (page.total == 1) "entry" else "entries"}", CatalogueFilters.description(route.kind, route.filters))
            .filter { it.isNotEmpty() }.joinToString(" · ")
        results.adapter = SearchResultsAdapter(page, this, route, library, limit, Ref.IntRef(), results, summary)
    }

    /** One control per filter of the route's kind, and the sort; the search reruns when it closes. */
    private fun filters(route: Route) {
        val kind = route.kind
        fun set(key: String, value: String) {
            // A blank value removes the key, so route.filters holds only the filters in use.
            route.filters = if (value.isBlank()) route.filters - key else route.filters + (key to value)
        }
        val panel = column(16)
        CatalogueFilters.specs(kind).forEach { spec ->
            val key = CatalogueFilters.prefix(kind, spec.key)
            val value = route.filters[key].orEmpty()
            panel.heading(spec.label)
            if (spec.help.isNotBlank()) panel.addView(label(spec.help, 12, muted))
            when (spec.control) {
                "picker" -> {
                    lateinit var open: TextView
                    open = button(value.ifBlank { "Any" }) {
                        picker(spec.label, catalogue.filterOptions(kind, spec.key)) { set(key, it); open.text = it.ifBlank { "Any" } }
                    }
                    panel.addView(open)
                }
                "range", "amount" -> {
                    // Stored as "low|high", and either side may be empty: "1930|" keeps only a
                    // lower bound and "|100" only an upper one. Both blank removes the filter. A
                    // value without '|' reads as low only.
                    var low = value.substringBefore('|')
                    var high = value.substringAfter('|', "")
                    fun store() = set(key, if (low.isBlank() && high.isBlank()) "" else "$low|$high")
                    panel.addView(row(edit(low, "From", true) { low = it; store() }, edit(high, "To", true) { high = it; store() }))
                }
                "multi" -> {
                    val chosen = value.split('\u001F').filter { it.isNotEmpty() }.toMutableSet()
                    catalogue.filterOptions(kind, spec.key).forEach { option ->
                        panel.addView(CheckBox(this).apply {
                            text = option
                            isChecked = option in chosen
                            setOnCheckedChangeListener { _, on ->
                                if (on) chosen += option else chosen -= option
                                set(key, chosen.joinToString("\u001F"))
                            }
                        })
                    }
                }
                "text" -> panel.addView(edit(value, spec.label) { set(key, it) })
                "toggle" -> panel.addView(CheckBox(this).apply {
                    text = spec.label
                    // A toggle is on only when its stored value is "1"; turning it off removes the
                    // key.
                    isChecked = value == "1"
                    setOnCheckedChangeListener { _, on -> set(key, if (on) "1" else "") }
                })
                else -> {
                    val options = catalogue.filterOptions(kind, spec.key)
                    panel.addView(choice(listOf("") + options, listOf("Any") + options, value) { set(key, it) })
                }
            }
        }
        val sort = CatalogueFilters.prefix(kind, "sort")
        panel.heading("Sort")
        // The sort key is prefixed by kind like the filters and goes into the same map.
        panel.addView(choice(CatalogueFilters.sorts, CatalogueFilters.sorts, route.filters[sort].orEmpty()) { set(sort, it) })
        AlertDialog.Builder(this)
            .setTitle("Filters")
            .setView(ScrollView(this).apply { addView(panel) })
            .setPositiveButton("Done", null)
            .setOnDismissListener { render() }
            .show()
    }

    /** A list of options with a filter box; pick gets the chosen option, or "" for any. */
    private fun picker(title: String, all: List<String>, pick: (String) -> Unit) {
        // Holds the options currently listed. The watcher replaces it as the box changes, so a
        // tapped position indexes the filtered list, not all.
        val shown = Ref.ObjectRef<List<String>>().apply { element = all }
        val panel = column(16)
        val query = EditText(this).apply { hint = "Filter" }
        val list = ListView(this)
        panel.addView(query)
        panel.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(320)))
        query.addTextChangedListener(FilterTextWatcher(shown, all, list, this, query))
        refreshFilters(shown, all, list, this, query)
        val dialog = AlertDialog.Builder(this).setTitle(title).setView(panel).setNegativeButton("Any") { _, _ -> pick("") }.show()
        list.setOnItemClickListener { _, _, position, _ ->
            pick(shown.element[position])
            dialog.dismiss()
        }
    }

    private fun record(id: String): View {
        // An unknown id gives a page saying so instead of failing.
        val entry = catalogue.entry(id) ?: return page { addView(label("This entry is not in the catalogue.", 16, ink)) }
        return page {
            addView(label(entry.title, 24, ink, bold = true))
            if (entry.subtitle.isNotBlank()) addView(label(entry.subtitle, 16, ink))
            addView(label(listOf(entry.kind, catalogue.recordedType(entry), if (entry.year > 0) "${entry.year}" else "").filter { it.isNotBlank() }.joinToString(" · "), 13, muted))
            addView(star(entry.id), LinearLayout.LayoutParams(dp(48), dp(48)))
            if (entry.description.isNotBlank()) addView(label(entry.description, 15, ink))
            web(entry.url)
            sections(catalogue.details(id))
            preview(entry, 200)
            when (entry.kind) {
                "work", "poem" -> {
                    val texts = catalogue.texts(id)
                    if (texts.isNotEmpty()) heading("Texts")
                    texts.forEach { text -> addView(button("${text.label} · ${text.kind}") { navigate(Route(route.tab, id, text.id)) }) }
                    cards("Publications", catalogue.publications(id))
                    cards("Characters", catalogue.characters(id))
                }
                "character" -> {
                    cards("Works", catalogue.worksForCharacter(id))
                    cards("Letters", catalogue.lettersForCharacter(id))
                    val appearances = catalogue.exactAppearances(id)
                    if (appearances.isNotEmpty()) heading("Appearances")
                    appearances.forEach { addView(button("${it.title} — ${it.detail}") { navigate(Route(route.tab, it.target, it.textId)) }) }
                }
                "letter" -> cards("Publications", catalogue.publicationsForLetter(id))
                "publication" -> {
                    val contents = catalogue.contents(id)
                    if (contents.isNotEmpty()) heading("Contents")
                    contents.forEach { row ->
                        val text = listOf(row.title, if (row.page.isBlank()) "" else "p. ${row.page}", row.kind).filter { it.isNotBlank() }.joinToString(" · ")
                        // A row without a work id is matched by title. With no match, the row is
                        // plain text rather than a button.
                        val target = row.workId.ifEmpty { catalogue.findTitle(row.title)?.id.orEmpty() }
                        addView(if (target.isEmpty()) label(text, 15, ink) else button(text) { navigate(Route(route.tab, target, row.textId)) })
                    }
                    cards("Works", catalogue.worksForPublication(id))
                    cards("Letters", catalogue.lettersForPublication(id))
                    val directories = catalogue.publicationDirectories(id)
                    if (directories.isNotEmpty()) heading("Directories")
                    directories.forEach { (directory, role) ->
                        addView(button("$role · ${directory.title}") { navigate(Route(1, "@directory/record/${directory.id}")) })
                    }
                }
            }
        }
    }

    private fun textRecord(workId: String, textId: String): View {
        // Looked up by text id alone; the work id is used only for details, publications and
        // characters.
        val text = catalogue.text(textId) ?: return page { addView(label("This text is not in the catalogue.", 16, ink)) }
        return page {
            addView(label(text.title, 24, ink, bold = true))
            addView(label(listOf(text.label, text.kind, text.date).filter { it.isNotBlank() }.joinToString(" · "), 14, muted))
            addView(label(listOf(if (text.words.isBlank()) "" else "${text.words} words", if (text.extant) "Survives" else "Lost").filter { it.isNotBlank() }.joinToString(" · "), 14, muted))
            if (text.note.isNotBlank()) addView(label(text.note, 15, ink))
            sections(catalogue.details(workId, textId))
            cards("Publications", catalogue.publications(workId, textId))
            cards("Characters", catalogue.characters(workId, textId))
        }
    }

    private fun directoryList(kind: String): View {
        val route = route
        val list = ListView(this)
        // Rebuilds the adapter from the catalogue each time the filter text changes; that text is
        // kept in this directory route's own query.
        val filter = { list.adapter = DirectoryAdapter(catalogue.directories(kind, route.query), this) }
        val box = edit(route.query, "Filter") { route.query = it; filter() }
        filter()
        scroller = list
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(column(8).apply {
                // "publisher" becomes "Publisher directory".
                addView(label("${kind.replaceFirstChar { it.uppercase() }} directory", 22, ink, bold = true))
                addView(box)
            })
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    private fun directoryRecord(id: String): View {
        val directory = catalogue.directory(id) ?: return page { addView(label("This directory is not in the catalogue.", 16, ink)) }
        return page {
            addView(label(directory.title, 24, ink, bold = true))
            addView(label(directory.kind, 13, muted))
            if (directory.description.isNotBlank()) addView(label(directory.description, 15, ink))
            web(directory.url)
            cards("Publications", catalogue.directoryPublications(id))
        }
    }

    companion object {
        /** Shows the options that contain the filter box's text. */
        fun refreshFilters(shown: Ref.ObjectRef<List<String>>, all: List<String>, results: ListView, activity: MainActivity, query: EditText) {
            // Matches the trimmed text anywhere in an option, ignoring case, so an empty box lists
            // every option. shown is updated before the adapter, so tapped positions line up with
            // what is listed.
            val text = query.text.toString().trim()
            shown.element = all.filter { it.contains(text, ignoreCase = true) }
            results.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, shown.element)
        }
    }
}
