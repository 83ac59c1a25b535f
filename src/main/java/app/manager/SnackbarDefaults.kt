/*
 * Default snackbar margins in pixels, converted once from density-independent values.
 */
package app.manager

import app.ui.ViewUtils

val defaultSnackbarBottomMargin: Int = ViewUtils.dpToPxInt(24)

val defaultSnackbarStartMargin: Int = ViewUtils.dpToPxInt(16)

val defaultSnackbarEndMargin: Int = ViewUtils.dpToPxInt(16)
