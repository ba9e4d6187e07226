/*
 * Shows each public directory as a tappable button row with its title and publication count. A tap
 * hides the keyboard and navigates to that directory's record route. Rows are built fresh on every
 * call, and convertView is ignored.
 */
package world.reh.library

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class DirectoryAdapter internal constructor(
    private val directories: List<PublicDirectory>,
    private val activity: MainActivity,
) : BaseAdapter() {
    override fun getCount(): Int = directories.size

    override fun getItem(position: Int): PublicDirectory = directories[position]

    /**
     * The position doubles as the row id.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val directory = directories[position]
        return activity.button("${directory.title}  ·  ${directory.count} publications  →") {
            activity.hideKeyboard()
            activity.navigate(Route(1, "@directory/record/${directory.id}"))
        }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }
    }
}
