/*
 * Mutable holder of snackbar margins, initialised to the shared pixel defaults.
 */
package app.manager

internal class SnackbarMargins {

    var bottomMargin: Int = defaultSnackbarBottomMargin
    var startMargin: Int = defaultSnackbarStartMargin
    var endMargin: Int = defaultSnackbarEndMargin

}
