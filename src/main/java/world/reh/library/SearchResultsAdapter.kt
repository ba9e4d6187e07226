/*
 * Feeds one page of search or library results into a list or grid view. Besides the entries there
 * may be one extra row: an empty-state panel when nothing matched, or a trailing Show more button
 * when fewer entries are loaded than the total. Show more raises the shared limit holder and asks
 * the activity to rerun the search. On tablets, the first card built measures every entry's
 * text-only card at the computed column width. It stores the tallest height in the shared
 * gridHeight holder, which then sizes every card while it stays non-zero.
 */
package world.reh.library

import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SearchResultsAdapter internal constructor(
    private val result: SearchPage,
    private val activity: MainActivity,
    private val state: Route,
    private val library: Boolean,
    private val limit: Ref.IntRef,
    private val gridHeight: Ref.IntRef,
    private val results: AbsListView,
    private val summary: TextView,
) : BaseAdapter() {
    override fun getCount(): Int {
        // With no entries, a single row remains so that the empty-state panel still appears.
        if (result.entries.isEmpty()) return 1
        // Example: 60 loaded of 75 total gives 61 rows, the last being Show more. 75 of 75 gives
        // exactly 75.
        return result.entries.size + if (result.entries.size < result.total) 1 else 0
    }

    /**
     * The Show more slot has no entry behind it and returns an empty string.
     */
    override fun getItem(position: Int): Any = if (position < result.entries.size) result.entries[position] else ""

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return when {
            result.entries.isEmpty() -> activity.column(20).also { panel ->
                panel.addView(
                    activity.label(
                        when {
                            // An empty library with a blank query gets an invitation. Every other
                            // empty result gets the no-match heading.
                            library && state.query.isBlank() -> "Keep the discoveries you love."
                            else -> "No matching entries"
                        },
                        23,
                        activity.ink,
                        bold = true,
                    )
                )
                activity.spacer(panel, 12)
                panel.addView(
                    activity.label(
                        when {
                            library -> "Tap the star on any catalogue entry to save it here."
                            else -> "Try a shorter name, another spelling, or clear the filters. Dates exclude entries with unknown years."
                        },
                        14,
                        activity.muted,
                    )
                )
            }

            position == result.entries.size -> activity.button("Show more (${result.total - result.entries.size} remaining)") {
                // Example: a limit of 60 becomes 120, and updateSearch rebuilds the summary and
                // results with it.
                limit.element += 60
                activity.updateSearch(summary, library, limit, results)
            }

            else -> {
                val entry = result.entries[position]
                activity.entryCard(entry, state.query).also { card ->
                    if (activity.tablet) {
                        // Zero means not yet measured, so the measuring below runs only until a
                        // height is stored.
                        if (gridHeight.element == 0) {
                            // When the activity is wide and the screen is narrower than 1200dp,
                            // one column is assumed. Otherwise two are assumed.
                            val columns = if (
                                activity.wide &&
                                card.resources.configuration.screenWidthDp < 1200
                            ) {
                                1
                            } else {
                                2
                            }
                            // Example: 1000px of usable width, two columns and dp(12) of 24px
                            // gives (1000 - 24) / 2 = 488px. The result is never below dp(180).
                            val width = ((results.width - results.paddingLeft - results.paddingRight -
                                    activity.dp(12) * (columns - 1)) / columns).coerceAtLeast(activity.dp(180))
                            // Every row takes the height of the tallest card
                            gridHeight.element = result.entries.maxOfOrNull { typical ->
                                activity.entryCard(typical, state.query, textOnly = true).apply {
                                    measure(
                                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    )
                                }.measuredHeight
                            } ?: activity.dp(120)
                        }
                        // Every card gets the stored height, so grid rows line up even when the
                        // text lengths differ.
                        card.layoutParams = AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            gridHeight.element,
                        )
                    }
                }
            }
        }
    }
}
