/*
 * Fills a drop-down list with string items, each optionally paired with an icon resource at the
 * same index, and draws one row as activated. getView reuses recycled rows through a
 * DropDownHolder kept in the view tag, so child lookups happen once per inflated row.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.siemens.siveillancevms.R

class DropDownAdapter(
    context: Context,
    objects: Array<String>,
    private val icons: Array<Int?>?)
    : ArrayAdapter<String>(context, R.layout.drop_down_list_item, objects) {
    private var inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * -1 matches no position, so no row is highlighted; it is read only in getView.
     */
    var selectedPosition = -1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view: View
        val holder: DropDownHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.drop_down_list_item, parent, false)
            holder = DropDownHolder(view)
            // The icon is hidden once at inflation; since icons never changes, recycled rows keep
            // that state.
            if (icons == null) {
                holder.icon.visibility = View.GONE
            }
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as DropDownHolder
        }

        holder.text.text = getItem(position)
        if (icons != null) {
            // icons is indexed by position, so it must be at least as long as objects; a null
            // entry clears the image.
            holder.icon.setImageDrawable(icons[position]?.let { AppCompatResources.getDrawable(context, it) })
        }
        view.isActivated = position == selectedPosition
        // Gives each row a label such as drop_down_item_2 for position 2.
        view.contentDescription = "drop_down_item_$position"
        return view
    }

    internal class DropDownHolder(view: View) {
        val text: TextView = view.findViewById(R.id.text)
        val icon: ImageView = view.findViewById(R.id.icon)
    }
}
