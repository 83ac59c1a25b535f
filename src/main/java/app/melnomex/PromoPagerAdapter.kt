/*
 * Supplies feature pages to a RecyclerView-based pager: onCreateViewHolder inflates one page
 * layout per holder, and onBindViewHolder passes the page at each position to that holder, which
 * writes its text and icon resources into views it cached when it was created.
 */
package app.melnomex

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.siemens.siveillancevms.R

class PromoPagerAdapter(private val pages: List<FeaturePage>) :
    RecyclerView.Adapter<PromoPagerAdapter.PromoPageViewHolder>() {

    override fun getItemCount(): Int = pages.size

    override fun onBindViewHolder(holder: PromoPageViewHolder, position: Int) {
        holder.bind(pages[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromoPageViewHolder {
        // The parent supplies layout params, but attachToParent is false because the RecyclerView
        // adds the view itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.feature_promo_pager_information, parent, false)
        return PromoPageViewHolder(v)
    }

    /**
     * Finds its four views once, so that each rebind only sets their content.
     */
    inner class PromoPageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val newFeatureText: TextView = view.findViewById(R.id.newFeatureText)
        private val titleText: TextView = view.findViewById(R.id.title)
        private val iconImage: ImageView = view.findViewById(R.id.icon)
        private val descriptionText: TextView = view.findViewById(R.id.description)

        fun bind(page: FeaturePage) {
            newFeatureText.setText(page.newFeatureText)
            titleText.setText(page.title)
            iconImage.setImageResource(page.iconRes)
            descriptionText.setText(page.description)
        }
    }
}
