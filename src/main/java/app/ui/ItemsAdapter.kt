/*
 * ArrayAdapter that renders ListDataItem rows in three layouts chosen by item type: title rows,
 * single-line rows for cameras and recent searches, and regular rows using the constructor's
 * layout. getView asks getItemViewType for the type, dispatches to a bind method that reuses
 * convertView through a holder stored in its tag, then sets the row's content description to the
 * type name. Icons are loaded once in init and shared by all rows.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.velvoza.mobile.ux.ListDataItem
import com.velvoza.mobile.ux.ListDataItem.ItemType
import com.siemens.siveillancevms.R

open class ItemsAdapter(context: Context, private var layoutId: Int, items: ArrayList<ListDataItem>) : ArrayAdapter<ListDataItem>(
    context, layoutId, items
) {
    /**
     * These ids must fall in 0 to getViewTypeCount() - 1. ListView recycles a convertView only
     * into a row of the same type, which is why each bind method's holder cast matches.
     */
    private val titleViewType = 0
    private val singleLineViewType = 1
    private val regularViewType = 2

    private val layoutInflater: LayoutInflater
    private val folderIcon: Drawable
    private val viewIcon: Drawable
    private val cameraIcon: Drawable
    private val searchHistoryIcon: Drawable

    /**
     * Defaults to the checkable row layout for regular rows.
     */
    constructor(context: Context, items: ArrayList<ListDataItem>) : this(context, R.layout.list_item_checkable, items)

    init {
        layoutInflater = LayoutInflater.from(context)
        folderIcon = context.resources.getDrawable(R.drawable.ic_icons_folder, context.getTheme())
        viewIcon = context.resources.getDrawable(R.drawable.ic_icons_view, context.getTheme())
        cameraIcon = context.resources.getDrawable(R.drawable.ic_camera, context.getTheme())
        searchHistoryIcon = context.resources.getDrawable(R.drawable.ic_icons_search_history, context.getTheme())
    }

    private fun bindRegularView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The cast throws if getItem returns null at this position.
        val listDataItem = getItem(position) as ListDataItem

        var holder: RegularViewHolder
        val infator: View
        // A fresh row gets its holder stored in its tag; a recycled row reuses that holder instead
        // of repeating the findViewById lookups.
        if (convertView == null) {
            infator = layoutInflater.inflate(layoutId, parent, false)
            holder = RegularViewHolder(infator)
            infator.tag = holder
        } else {
            infator = convertView
            holder = convertView.tag as RegularViewHolder
        }

        holder.titleView.text = listDataItem.title
        holder.descriptionView.text = listDataItem.description
        // Regular rows normally hold folders and views. Any type without an icon passes null,
        // clearing a recycled image.
        holder.imageView.setImageDrawable(getIconForType(listDataItem.type))
        // The checkbox lookup yields null when the layout has none, so the description is set only
        // on checkable layouts.
        holder.checkBox?.contentDescription = listDataItem.title
        return infator
    }

    private fun bindSingleLineView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val listDataItem = getItem(position)

        var holder: TextImageViewHolder
        val infator: View
        if (convertView == null) {
            infator = layoutInflater.inflate(R.layout.list_item_single_line, parent, false)
            holder = TextImageViewHolder(infator)
            infator.tag = holder
        } else {
            infator = convertView
            holder = convertView.tag as TextImageViewHolder
        }

        holder.titleView.text = listDataItem?.title
        holder.imageView.setImageDrawable(getIconForType(listDataItem?.type))
        return infator
    }

    private fun bindTitleView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val listDataItem = getItem(position)

        var holder: TextViewHolder
        val infator: View
        if (convertView == null) {
            infator = layoutInflater.inflate(R.layout.list_item_title, parent, false)
            holder = TextViewHolder(infator)
            infator.tag = holder
        } else {
            infator = convertView
            holder = convertView.tag as TextViewHolder
        }

        holder.titleView.text = listDataItem?.title
        return infator
    }

    /**
     * Open so subclasses can change icons. TITLE, any other unlisted type, and null all map to
     * null.
     */
    open fun getIconForType(type: ItemType?): Drawable? {
        if (type == ItemType.FOLDER) {
            return folderIcon
        } else if (type == ItemType.VIEW) {
            return viewIcon
        } else if (type == ItemType.CAMERA) {
            return cameraIcon
        } else if (type == ItemType.RECENT) {
            return searchHistoryIcon
        }

        return null
    }

    override fun getViewTypeCount(): Int {
        return 3
    }

    /**
     * TITLE maps to 0, RECENT and CAMERA to 1, and every other type, including a null item, to 2.
     */
    override fun getItemViewType(position: Int): Int {
        val listDataItem = getItem(position)

        val type = listDataItem?.type

        if (type == ItemType.TITLE) {
            return titleViewType
        } else if (type == ItemType.RECENT || type == ItemType.CAMERA) {
            return singleLineViewType
        } else {
            return regularViewType
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val type = getItemViewType(position)

        if (type == titleViewType) {
            view = bindTitleView(position, convertView, parent)
        } else if (type == singleLineViewType) {
            view = bindSingleLineView(position, convertView, parent)
        } else {
            view = bindRegularView(position, convertView, parent)
        }

        val item = this.getItem(position)

        // Overrides any description on the row root with the enum name, for example "CAMERA". A
        // null item leaves it null.
        view.contentDescription = item?.type?.name
        return view
    }

    /**
     * The holders build on each other, so every layout must supply R.id.title, single-line and
     * regular layouts also R.id.image, and regular layouts R.id.description.
     */
    protected open class TextViewHolder(view: View) {
        val titleView: TextView = view.findViewById<TextView>(R.id.title)
    }

    protected open class TextImageViewHolder(view: View) : TextViewHolder(view) {
        val imageView: ImageView = view.findViewById<ImageView>(R.id.image)
    }

    protected class RegularViewHolder(view: View) : TextImageViewHolder(view) {
        val descriptionView: TextView = view.findViewById<TextView>(R.id.description)
        val checkBox: CheckBox? = view.findViewById<CheckBox?>(R.id.checkbox)
    }
}
