/*
 * Shows the signed-in user's account and current server connection, and lets the user close the
 * screen, disconnect, log out, change a password or open settings. onViewCreated reads the current
 * server from ConnectionManager and the user info from the application's session, fills the views,
 * and hides the log-out and change-password buttons depending on external login and user type.
 * Disconnecting and logging out both reset active states and return to the server list with a flag
 * extra. Logging out can also clear stored credentials. Changing the password reads the server
 * config on a worker thread while a cancellable loading overlay is shown.
 */
package app.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.manager.createHolder
import app.settings.item.Setting
import app.ui.ViewUtils
import alarmfilter.ServerStore
import alarmfilter.UrlLauncher
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ServerInfo
import com.velvoza.mobile.ux.ServerListActivity
import com.velvoza.mobile.ux.activities.SettingsActivity
import com.siemens.siveillancevms.R
import callbacks.RefreshListener

class UserInfoFragment : Fragment(R.layout.fragment_user_info) {

    /**
     * Implemented by the host activity to learn when this screen closes; onAttach picks it up only
     * if the context implements it.
     */
    interface Listener {
        fun onUserInfoClosed()
    }

    private lateinit var app: MainApplication
    private var listener: Listener? = null
    private var loadingContainer: LinearLayout? = null
    /**
     * Set by the cancel button and reset at the start of each password-change request; its value
     * when the request ends is passed on to UrlLauncher.
     */
    private var cancelRequested = false
    private var serverConnection: ServerInfo? = null
    /**
     * Cached from the current server in onViewCreated; it decides which buttons are shown and
     * whether navigateToServerList adds its extra.
     */
    private var externalLogin = false

    companion object {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            listener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        app = requireActivity().application as MainApplication
        serverConnection = ConnectionManager.getCurrentServer()
        externalLogin = serverConnection?.isExternalLogin ?: false
        val userInfo = (requireActivity().application as? MainApplication)
            ?.connectionSession
            ?.userInfo

        // Passed to cancelRequest so the loading overlay is hidden once cancellation completes.
        val cancelRequestListener = object : RefreshListener {
            override fun onRefresh() {
                hideLoading()
            }
        }

        loadingContainer = view.findViewById(R.id.loading_dlg_with_cancel_container)
        view.findViewById<TextView>(R.id.cancel_loading_btn).setOnClickListener {
            cancelRequested = true
            serverConnection?.cancelRequest(cancelRequestListener)
        }

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            closeScreen()
        }

        view.findViewById<Button>(R.id.btnDisconnect).setOnClickListener {
            disconnect()
        }

        view.findViewById<View>(R.id.settingsLayout).setOnClickListener {
            openSettings()
        }

        view.findViewById<TextView>(R.id.userName).text = userInfo?.username

        view.findViewById<TextView>(R.id.serverName).apply {
            text = serverConnection?.name
        }

        view.findViewById<TextView>(R.id.serverDescription).apply {
            text = serverConnection?.description
        }

        view.findViewById<ImageView>(R.id.serverIcon)
            .setImageResource(
                if (serverConnection?.isSecure == true) {
                    R.drawable.ic_server_secure_connected
                } else {
                    R.drawable.ic_server_connected
                }
            )

        val userType = view.findViewById<TextView>(R.id.userType)

        // Example: a userId of "Basic" shows the basic-user label, while a null or unrecognised
        // value hides the row entirely.
        when (userInfo?.userId) {
            "External" -> userType.text = userInfo?.email
            "ActiveDirectory" -> userType.text = getString(R.string.windows_user_text)
            "Basic" -> userType.text = getString(R.string.basic_user_text)
            else -> userType.visibility = View.GONE
        }

        val logOutBtn = view.findViewById<Button>(R.id.btnLogOut)

        if (externalLogin) {
            logOutBtn.visibility = View.GONE
        } else {
            logOutBtn.setOnClickListener {
                confirmLogOut()
            }
        }

        val changePasswordButton = view.findViewById<Button>(R.id.btnChangePassword)

        // The button also stays visible when no user info is loaded at all, not only for "Basic"
        // users; external logins never show it.
        if (!externalLogin && (userInfo == null || userInfo.userId == "Basic")) {
            changePasswordButton.setOnClickListener {
                changePassword()
            }
        } else {
            changePasswordButton.visibility = View.GONE
        }
    }

    private fun closeScreen() {
        // When hosted inside a DialogFragment the dialog is dismissed, otherwise the activity back
        // stack is popped; the listener is notified in both cases.
        val parent = parentFragment
        if (parent is DialogFragment) {
            parent.dialog?.dismiss()
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }
        listener?.onUserInfoClosed()
    }

    private fun disconnect() {
        ConnectionManager.resetActiveStates()
        navigateToServerList("Disconnected")
    }

    private fun confirmLogOut() {
        // With an active session the user must confirm, and confirming also clears stored
        // credentials; without one the session is cleared at once and credentials are kept.
        serverConnection.let { server ->
            if (server != null && server.isSessionActive) {
                val dialogWrapper = createHolder()

                val builder = ViewUtils.createDialogBuilder(context, -1)
                    .setTitle(R.string.user_info_log_out_prompt_title)
                    .setMessage(R.string.user_info_log_out_prompt_message)
                    .setPositiveButton(R.string.user_info_log_out_prompt_confirm) { _, _ ->
                        clearSession(clearCredentials = true)
                    }
                    .setNegativeButton(android.R.string.cancel, null)

                dialogWrapper.showBuilderInContext(builder, context)
            } else {
                clearSession(clearCredentials = false)
            }
        }
    }

    private fun clearSession(clearCredentials: Boolean) {
        ConnectionManager.resetActiveStates()

        navigateToServerList("LogOut")

        // Credentials are cleared on the current ServerInfo and the change is saved through a
        // ServerStore opened and closed just for this one update.
        if (clearCredentials) {
            serverConnection?.let { serverInfo ->

                serverInfo.clearCredentials()

                val serverStore = ServerStore(requireContext())

                serverStore.updateServer(serverInfo)

                serverStore.close()
            }
        }
    }

    private fun changePassword() {
        app.analyticsTracker.logScreenOpened("UserInfoScreen")

        // The config is read on a background thread, and every view change is posted back to the
        // UI thread.
        Thread {
            activity?.runOnUiThread {
                showLoading()
            }
            // Reset so that a cancel from an earlier request does not carry over into this one.
            cancelRequested = false

            val config = serverConnection?.config

            activity?.runOnUiThread {
                hideLoading()
                UrlLauncher.navigateAfterConfig(
                    config,
                    activity,
                    activity?.application as MainApplication,
                    cancelRequested,
                    false
                )
            }
        }.start()
    }

    private fun hideLoading() {
        loadingContainer?.visibility = View.GONE
    }

    private fun showLoading() {
        loadingContainer?.visibility = View.VISIBLE
    }

    private fun navigateToServerList(extraParam: String) {
        val intent = Intent(activity, ServerListActivity::class.java)

        // CLEAR_TOP with SINGLE_TOP reuses an existing ServerListActivity and removes the
        // activities above it, instead of stacking a new instance.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // The extra key names the reason, "LogOut" or "Disconnected", with the value true;
        // external logins send no extra at all.
        if (!externalLogin) {
            intent.putExtra(extraParam, true)
        }

        startActivity(intent)
    }

    private fun openSettings() {
        val intent = Intent(activity, SettingsActivity::class.java)

        // Opens settings on the "Main" page, with the Setting class's simple name as the extra
        // key.
        intent.putExtra(Setting::class.java.simpleName, "Main")
        startActivity(intent)
    }
}
