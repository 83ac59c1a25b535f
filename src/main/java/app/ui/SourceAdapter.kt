package app.ui

import alarmfilter.ViewIds
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.siemens.siveillancevms.R

/**
 * Each key is a row title, and the insertion order of the LinkedHashMap gives the row order. The
 * value holds the icon, the enabled flag and the content-description tag.
 */
class SourceAdapter(
    private val context: Context,
    private val data: LinkedHashMap<String, Triple<Drawable, Boolean, String>>,
    private var selectedPosition: Int,
    private val itemLayout: Int,
    private val clickListener: View.OnClickListener?
) : RecyclerView.Adapter<SourceAdapter.SourceViewHolder>() {

    /**
     * The icon and check views are nullable because findViewById returns null when the item layout
     * lacks them.
     */
    inner class SourceViewHolder(v: View, listener: View.OnClickListener?) : RecyclerView.ViewHolder(v) {
        private val titleView: TextView
        private val iconView: ImageView?
        private val checkView: ImageView?
        private val rootView: View

        init {
            titleView = v.findViewById(ViewIds.sourceItemText)
            checkView = v.findViewById(ViewIds.sourceItemCheck)
            iconView = v.findViewById(ViewIds.sourceItemIcon)
            rootView = v
            v.setOnClickListener(listener)
        }

        fun getRootView(): View =
            rootView

        fun getCheckView(): ImageView? =
            checkView

        fun getIconView(): ImageView? =
            iconView

        fun getTitleView(): TextView =
            titleView
    }

    /**
     * A disabled root view does not handle clicks. The title color also changes so the state is
     * visible.
     */
    private fun setItemEnabled(viewHolder: SourceViewHolder, enabled: Boolean) {
        when {
            !enabled -> {
                with(viewHolder.getRootView()) {
                    isEnabled = false
                }
                viewHolder.getTitleView().setTextColorRes(R.color.textColorTitle)
            }
            else -> {
                with(viewHolder.getRootView()) {
                    isEnabled = true
                }
                viewHolder.getTitleView().setTextColorRes(R.color.textColorPrimary)
            }
        }
    }

    /**
     * Returns the total number of items in the data set hold by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    override fun getItemCount(): Int {
        return data.size
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param sourceViewHolder The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(sourceViewHolder: SourceViewHolder, position: Int) {
        // elementAt walks the key set on every call, so each bind costs time linear in its
        // position.
        sourceViewHolder.getTitleView().text = data.keys.elementAt(position)
        val checkView = sourceViewHolder.getCheckView()
        if (checkView != null) {
            with(checkView) {
                // The check follows whether selectedPosition equals audioSourceIndex for this
                // title and position, rather than the raw position.
                val title = sourceViewHolder.getTitleView().text.toString()
                setVisibleOrHidden(
                    selectedPosition == audioSourceIndex(this@SourceAdapter.context, title, position)
                )
            }
        }
        val triple = data[data.keys.elementAt(position)]
        if (triple != null) {
            triple.second?.let {
                setItemEnabled(sourceViewHolder, it)
            }
            if (triple.first != null) {
                val iconView = sourceViewHolder.getIconView()
                if (iconView != null) {
                    with(iconView) {
                        setImageDrawable(triple.first)
                    }
                }
            }
            // The one tag names all three views. For example, tag "mic" gives "text_mic",
            // "icon_mic" and "linearLayout_mic".
            val contentDescriptionTag: String = triple.third
            sourceViewHolder.getTitleView().contentDescription = "text_$contentDescriptionTag"
            val iconView = sourceViewHolder.getIconView()
            if (iconView != null) {
                with(iconView) {
                    contentDescription = "icon_$contentDescriptionTag"
                }
            }
            sourceViewHolder.itemView.contentDescription = "linearLayout_$contentDescriptionTag"
        }
    }

    /**
     * Called when RecyclerView needs a new ViewHolder to represent an item.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new SourceViewHolder that holds a View inflated from the item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        val v = LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
        return SourceViewHolder(v, clickListener)
    }

    /**
     * This only stores the value. Check marks change when rows are rebound, so the caller must
     * refresh the adapter.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }
}
