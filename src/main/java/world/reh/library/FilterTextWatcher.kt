/*
 * Keeps the query field and the filtered result list in step. After each edit it passes the
 * mutable shown-list holder, the full list, the result view and the query field to
 * MainActivity.refreshFilters.
 */
package world.reh.library

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ListView
import kotlin.jvm.internal.Ref

class FilterTextWatcher internal constructor(
    private val shown: Ref.ObjectRef<List<String>>,
    private val all: List<String>,
    private val results: ListView,
    private val activity: MainActivity,
    private val query: EditText,
) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(value: Editable?) {
        // Only the settled text is needed, so the other two hooks stay empty and filtering runs
        // once per edit.
        MainActivity.refreshFilters(shown, all, results, activity, query)
    }
}
