/*
 * Immutable data for one promo page: position text, title, icon, description.
 */
package app.melnomex

class FeaturePage(
    val newFeatureText: String,
    val title: String,
    val iconRes: Int,
    val description: String
)
