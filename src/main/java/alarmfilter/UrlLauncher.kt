package alarmfilter

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import app.server.ServerConfig
import app.ui.ViewUtils
import com.velvoza.mobile.MainApplication
import com.siemens.siveillancevms.R

/**
 * Builds URLs with query parameters and opens them, e.g. the change-password page.
 */
class UrlLauncher {

    companion object {

        /**
         * Opens base URL plus relative path with the non-empty optional query parameters.
         * Example: openLoginUrl(context, baseUrl, relativePath, username, culture, returnUrl)
         *
         * @param context application or activity context
         * @param baseUrl base server URL
         * @param relativePath relative path appended to base
         * @param username optional username to prefill
         * @param culture optional culture tag
         * @param returnUrl optional return URL
         * @return false if baseUrl or relativePath is empty, else the result of opening the URL
         */
        @JvmStatic
        fun openLoginUrl(
            context: Context?,
            baseUrl: String?,
            relativePath: String?,
            username: String?,
            culture: String?,
            returnUrl: String?
        ): Boolean {
            if (baseUrl.isNullOrEmpty() || relativePath.isNullOrEmpty()) {
                return false
            }

            val params = buildParams(username, culture, returnUrl)
            // Joined as is: no '/' is inserted between baseUrl and relativePath.
            val uri = buildUri(baseUrl + relativePath, params)
            return ViewUtils.openUrl(context, uri.toString())
        }

        /**
         * Null or empty values are left out rather than sent as empty parameters; HashMap
         * iteration decides their order in the query.
         */
        private fun buildParams(username: String?, culture: String?, returnUrl: String?): Map<String, String> {
            val params = HashMap<String, String>()

            if (!username.isNullOrEmpty()) {
                params["Username"] = username
            }

            if (!culture.isNullOrEmpty()) {
                params["culture"] = culture
            }

            if (!returnUrl.isNullOrEmpty()) {
                params["ReturnUrl"] = returnUrl
            }

            return params
        }

        private fun buildUri(base: String, queryParams: Map<String, String>): Uri {
            val builder = Uri.parse(base).buildUpon()
            // appendQueryParameter encodes each key and value, so a returnUrl containing '&' or
            // '?' stays one parameter.
            queryParams.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
            return builder.build()
        }

        /**
         * Navigate after server probe based on config.
         * Does nothing if changePasswordDialogDisabled is set.
         * If config is null -> show change password info.
         * If certificate invalid -> show error.
         * If basic user management enabled -> open change-password web page,
         * otherwise show change password info.
         */
        fun navigateAfterConfig(
            config: ServerConfig?,
            activity: Activity?,
            application: MainApplication?,
            changePasswordDialogDisabled: Boolean,
            reLoggingIn: Boolean
        ) {
            if (changePasswordDialogDisabled) return

            // No configuration falls back to the info screen, called with false.
            if (config == null) {
                application?.showChangePasswordInfo(activity, false)
                return
            }

            if (!config.isCertificateValid) {
                val message = activity?.getString(R.string.msg_certificate_invalid)
                ViewUtils.makeToast(activity, message, Toast.LENGTH_SHORT).show()
                return
            }

            // Without an application the return URL can't be built, so the else branch runs and,
            // with a null application, does nothing. The username is never prefilled here.
            if (config.isBasicUserManagement && application != null) {
                openLoginUrl(
                    activity,
                    config.baseUrl,
                    config.changePasswordRelativePath,
                    null,
                    MainApplication.getLocaleTag(),
                    application.getChangePasswordUrl(reLoggingIn)
                )
            } else {
                application?.showChangePasswordInfo(activity, true)
            }
        }
    }
}
