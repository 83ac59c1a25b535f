/*
 * Runs the login screen for one stored server. It finds the server from the intent or the
 * application's current server, fills the form, and then connects either with a username and
 * password or through an OpenID Connect authorization-code flow via AppAuth, using providers it
 * discovers from the server. Connection progress arrives as integer message codes on
 * messageHandler, which turns each code into a field error, a toast, a dialog or navigation. The
 * handler is registered with ConnectionManager while the screen is resumed, or after biometric
 * success. Network reads run on plain threads and post their results back with runOnUiThread, and
 * onCreate must run readIntentExtras before the setup steps that dereference serverInfo with !!.
 */
package com.velvoza.mobile.ux

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ServerInfo
import com.velvoza.mobile.uielements.LoadingButton
import com.siemens.siveillancevms.R
import alarmfilter.ServerStore
import alarmfilter.UrlLauncher
import alarmfilter.ViewIds
import identity.ExternalProviders
import identity.OpenIdConfig
import logging.Logger
import app.manager.BiometricCallback
import app.manager.applyLetterbox
import app.manager.showSnackbar
import app.startup.StartupNavigator
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenResponse
import app.comm.UrlFetcher
import app.server.ServerConfig
import app.ui.ViewUtils
import java.util.ArrayList
import java.util.HashMap

class LoginActivity : LocalizedActivity(), BiometricCallback {

    /**
     * Server being logged into, resolved by readIntentExtras; the activity finishes if it stays
     * null.
     */
    private var serverInfo: ServerInfo? = null
    /**
     * Id used for ConnectionManager state, the "ServerId" extra and the second-step intent; 0
     * means no id was passed.
     */
    private var serverId: Long = 0

    /**
     * True only between the code-9 message that connectToServer sends and the next message;
     * attemptLogin ignores clicks while it is set.
     */
    private var connecting = false
    /**
     * Error text from the launching intent, shown under the fields once setupTextFields runs.
     */
    private var startupError: String? = null
    /**
     * Set by onBackPressed and reset when the login-click thread starts, so onLoginTaskDone can
     * tell UrlLauncher whether the user backed out meanwhile.
     */
    private var backPressed = false
    /**
     * True only while readServerConfig is reading serverInfo.serverConfig; onBackPressed then logs
     * the server out instead of cancelling the fetcher.
     */
    private var loadingServerInfo = false

    /**
     * Result of the external authorization activity, held until handleAuthResult consumes it,
     * either at once or after biometric success.
     */
    private var authResponse: AuthorizationResponse? = null
    private var authException: AuthorizationException? = null

    private val usernameWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        // After showFieldError, the first edit in either field clears both errors and the flag;
        // otherwise the field's own error is cleared only when it becomes non-empty.
        override fun afterTextChanged(s: Editable) {
            if (ignoreTextChanges) {
                clearErrors()
                return
            }
            val text = getViewById<TextInputEditText>(ViewIds.usernameInput)!!.text.toString()
            if (text.isNotEmpty()) {
                clearLayoutError(getViewById(ViewIds.usernameLayout))
            }
        }
    }

    private val passwordWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        // Mirrors usernameWatcher for the password field, sharing the same ignoreTextChanges flag.
        override fun afterTextChanged(s: Editable) {
            if (ignoreTextChanges) {
                clearErrors()
                return
            }
            val text = getViewById<TextInputEditText>(ViewIds.passwordInput)!!.text.toString()
            if (text.isNotEmpty()) {
                clearLayoutError(getViewById(ViewIds.passwordLayout))
            }
        }
    }

    /**
     * Attached to the external login button, which updateExternalButtonVisibility shows only for
     * the "Basic" user type.
     */
    private val externalLoginClickListener = View.OnClickListener { view ->
        onLoginClick(view)
    }

    /**
     * Set by showFieldError and reset by clearErrors, so the next keystroke after a combined error
     * clears both fields together.
     */
    @Volatile
    private var ignoreTextChanges = false

    /**
     * Handler() binds to the looper of the thread that creates the activity, so ConnectionManager
     * notifications are handled on the UI thread. Every message first resets connecting, and every
     * code except 9 stops the button spinner, so code 9 keeps the spinner running until a later
     * code arrives.
     */
    private val messageHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            connecting = false
            if (msg.what != 9) {
                hideButtonLoadingTask()
            }
            when (msg.what) {
                9 -> {
                    Logger.debug("LoginScreen", "Received 'connecting' message")
                    connecting = true
                }

                3 -> {
                    showFieldError(resources.getString(R.string.error_username_password))
                }

                // Stops listening before finishing so that no later message reaches this closing
                // activity, then hands navigation to StartupNavigator and reports RESULT_OK to the
                // caller.
                0 -> {
                    Logger.debug("LoginScreen", "Received 'connected' message")
                    serverId = serverInfo!!.id
                    ConnectionManager.removeListener(this)
                    StartupNavigator(vApp, this@LoginActivity).navigateOnStart()
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                1 -> showConnectErrorTask(
                    getString(R.string.msg_error_connecting)
                )

                2 -> Logger.debug("LoginScreen", "Received 'disconnected' message")

                5 -> ViewUtils.makeToast(
                    this@LoginActivity,
                    getString(R.string.msg_certificate_invalid),
                    0
                ).show()

                7 -> ViewUtils.makeToast(
                    this@LoginActivity,
                    getString(R.string.msg_connect_cancelled),
                    0
                ).show()

                11 -> ViewUtils.makeToast(
                    this@LoginActivity,
                    getString(R.string.msg_access_denied),
                    0
                ).show()

                12 -> ViewUtils.makeToast(
                    this@LoginActivity,
                    getString(R.string.msg_no_valid_connections),
                    0
                ).show()

                14 -> ViewUtils.makeToast(
                    this@LoginActivity,
                    getString(R.string.msg_only_secondstep_auth_users_accepted),
                    0
                ).show()

                // Passes whether the server requires a second step, so the password-change prompt
                // can continue into it.
                23 -> vApp.promptChangePassword(
                    this@LoginActivity,
                    serverInfo?.isSecondStepRequired == true
                )

                24 -> {
                    showFieldError(resources.getString(R.string.error_account_locked))
                }

                16 -> ViewUtils.makeToast(
                    this@LoginActivity,
                    getString(R.string.msg_abs_check_network),
                    0
                ).show()

                17 -> ViewUtils.makeToast(
                    this@LoginActivity,
                    getString(R.string.msg_abs_check_server),
                    0
                ).show()

                18 -> ViewUtils.makeToast(
                    this@LoginActivity,
                    getString(R.string.msg_abs_smartconnect_disabled),
                    0
                ).show()

                19 -> {
                    ViewUtils.makeToast(
                        this@LoginActivity,
                        getString(R.string.msg_mobile_clients_not_allowed),
                        0
                    ).show()
                }

                22 -> {
                    MainApplication.showVersionMismatchDialog(this@LoginActivity)
                }
            }
        }
    }

    /**
     * Shows the full-screen loader and reads serverInfo.serverConfig off the UI thread, then hands
     * the result, possibly null, to onLoginTaskDone on the UI thread.
     */
    private fun onLoginClick(view: View) {
        showLoadingTask()
        vApp.analyticsTracker.logScreenButtonClicked("LoginScreen")
        Thread {
            backPressed = false
            val serverConfig = serverInfo?.serverConfig
            runOnUiThread {
                onLoginTaskDone(serverConfig)
            }
        }.start()
    }

    /**
     * Parsed discovery document from fetchOpenIdConfig; buildAuthRequest takes its endpoints from
     * it.
     */
    private var openIdConfig: OpenIdConfig? = null

    private var externalProviders: ExternalProviders? = null

    /**
     * One fetcher is shared by the OpenID and provider downloads, so onBackPressed can cancel
     * whichever is running.
     */
    private val externalConfigFetcher = UrlFetcher()

    private var loadingLayout: LoadingLayout? = null

    /**
     * When true, startExternalLoginCheck skips readServerConfig and uses the values that came from
     * the intent extras.
     */
    private var serverConfigRead = false
    private var supportsExternalUsers = false
    private var openIdConfigPath: String? = null

    private var authService: AuthorizationService? = null
    /**
     * Button whose spinner starts once the authorization result is handled; activeButton is the
     * one currently spinning.
     */
    private var pendingButton: LoadingButton? = null
    private var activeButton: LoadingButton? = null
    /**
     * Provider chosen in startExternalAuth, stored for onTokenExchanged to pass with the tokens.
     */
    private var providerId: String? = null

    /**
     * Memoises findViewById by id; ids that resolve to null are not stored, so they are looked up
     * again on each call.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    private fun <T : View> getViewById(viewId: Int): T? {
        val cached = viewCache[viewId]
        if (cached != null) {
            // The unchecked as? returns null if the cached view is not a T. This is why
            // usernameInput can be read both as TextInputEditText and as TextView.
            return cached as? T
        }

        val found = findViewById<T>(viewId)
        if (found != null) {
            viewCache[viewId] = found
        }
        return found
    }

    private fun findLoadingLayout() {
        loadingLayout = findViewById(R.id.fullScreenLoading)
    }

    /**
     * Biometric gating applies only when biometrics are enrolled and the app is in offline mode;
     * in that case listener registration and auth-result handling wait for onAuthSucceeded.
     */
    private fun shouldUseBiometric(): Boolean {
        val biometricsEnrolled = vApp.isBiometricsEnrolled
        return biometricsEnrolled && MainApplication.offlineMode
    }

    private fun showLoadingTask() {
        loadingLayout?.visibility = View.VISIBLE
    }

    private fun hideLoadingTask() {
        loadingLayout?.visibility = View.GONE
    }

    /**
     * Only one button spins at a time: a running spinner is stopped first, and the overlay shown
     * here covers the screen while a request is in flight.
     */
    private fun showButtonLoading(button: LoadingButton?) {
        if (button == null) return
        if (activeButton != null) hideButtonLoadingTask()
        getViewById<View>(ViewIds.buttonLoadingOverlay)!!.visibility = View.VISIBLE
        button.showLoading()
        activeButton = button
    }

    private fun hideButtonLoadingTask() {
        getViewById<View>(ViewIds.buttonLoadingOverlay)!!.visibility = View.GONE
        activeButton?.showLoaded()
        activeButton = null
    }

    private fun showConnectError() {
        showSnackbar(this, getString(R.string.msg_error_connecting), 5000)
    }

    /**
     * The retry action reruns startExternalLoginCheck, which repeats the whole discovery chain.
     */
    private fun showExternalLoginError() {
        showSnackbar(
            this,
            getString(R.string.external_login_error_text),
            5000,
            getString(R.string.external_login_error_retry_text),
            { startExternalLoginCheck() }
        )
    }

    private fun showConnectErrorTask(message: String) {
        showSnackbar(this, message)
    }

    /**
     * Returns false when no server can be resolved, and onCreate then finishes. Without a
     * "ServerId" extra, the application's current server wins and the error extras are not read.
     * Otherwise the server is loaded from ServerStore by id, and the "3" extra takes precedence
     * over "24" for the startup error. A missing user type defaults to "ActiveDirectory".
     * Server-config extras are trusted only when "ServerConfigurationRead" is true, and the OpenID
     * path is read only if external users are supported.
     */
    private fun readIntentExtras(): Boolean {
        val intent = intent
        val hasServerId = intent.hasExtra("ServerId")
        if (!hasServerId && vApp.getCurrentServer() != null) {
            serverInfo = vApp.getCurrentServer()
            serverId = serverInfo?.id ?: 0L
        } else {
            if (hasServerId) {
                serverId = intent.extras!!.getLong("ServerId", 0)
            }
            if (intent.hasExtra("3")) {
                startupError = intent.extras!!.getString("3")
            } else if (intent.hasExtra("24")) {
                startupError = intent.extras!!.getString("24")
            }
            if (serverId != 0L) {
                val serverStore = ServerStore(this)
                serverInfo = serverStore.getServer(serverId)
                serverStore.close()
            }
        }

        if (serverInfo == null) return false

        if (serverInfo!!.userType.isNullOrEmpty()) {
            serverInfo!!.setUserType("ActiveDirectory")
        }

        serverConfigRead = intent.getBooleanExtra("ServerConfigurationRead", false)

        if (serverConfigRead) {
            supportsExternalUsers = intent.getBooleanExtra("ServerSupportsExternalUsers", false)
            if (supportsExternalUsers) {
                openIdConfigPath = intent.getStringExtra("ServerOpenIdConfigurationPath")
            }
        }
        return true
    }

    private fun setupToolbar() {
        // Autofill is disabled for the window before the toolbar is installed as the action bar.
        this.vApp.disableAutofill(this.window)
        val toolbar = findViewById<View>(R.id.action_bar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.back_white)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(R.string.login_msg)
    }

    private fun setupTextFields() {
        getViewById<TextInputEditText>(ViewIds.usernameInput)!!.addTextChangedListener(usernameWatcher)
        getViewById<TextInputEditText>(ViewIds.passwordInput)!!.addTextChangedListener(passwordWatcher)
        // Credentials stored on the server prefill the form; a null value leaves the field empty.
        getViewById<TextView>(ViewIds.usernameInput)!!.text = serverInfo?.username
        getViewById<TextView>(ViewIds.passwordInput)!!.text = serverInfo?.password

        // The startup error is shown after the watchers are attached, so the first edit clears it
        // through ignoreTextChanges.
        if (!startupError.isNullOrEmpty()) {
            showFieldError(startupError!!)
        }
    }

    private fun setupViews() {
        val session = serverInfo!!.isSessionActive
        // An active session keeps its stored stay-signed-in choice; with no session the switch
        // defaults to on.
        val defaultChecked = if (session) serverInfo!!.hasFlag(ServerInfo.FLAG_STAY_SIGNED_IN) else true
        getViewById<SwitchCompat>(ViewIds.staySignedInSwitch)!!.isChecked = defaultChecked

        getViewById<MaterialButton>(ViewIds.externalLoginButton)!!.setOnClickListener(externalLoginClickListener)
        val currentUserType: String? = serverInfo!!.userType
        updateExternalButtonVisibility(currentUserType)

        val typeSelectionView = getViewById<TypeSelectionView>(ViewIds.typeSelectionView)!!
        typeSelectionView.setUserType(serverInfo!!.userType)
        // Changing the user type in the selector immediately shows or hides the external login
        // button.
        typeSelectionView.setListener(object : TypeSelectionView.UserTypeListener {
            override fun onUserTypeChanged(type: String) {
                updateExternalButtonVisibility(type)
            }
        })

        getViewById<LoadingButton>(ViewIds.loginButton)!!.setText(getString(R.string.login_button))
        getViewById<LoadingButton>(ViewIds.loginButton)!!.setOnClickListener { attemptLogin() }
    }

    private fun updateExternalButtonVisibility(userType: String?) {
        getViewById<MaterialButton>(ViewIds.externalLoginButton)!!.visibility =
            if (userType == "Basic") View.VISIBLE else View.GONE
    }

    /**
     * Runs only when the server reports that it needs a branding refresh. It reads the server
     * config on a background thread unless the intent already supplied it, then on the UI thread
     * starts OpenID discovery if a path is known, or just hides the loader. The isFinishing check
     * skips UI work if the activity closed while the thread ran.
     */
    private fun startExternalLoginCheck() {
        if (!serverInfo!!.needsBrandingRefresh()) {
            return
        }
        showLoadingTask()
        Thread {
            if (!serverConfigRead) {
                readServerConfig()
            }
            runOnUiThread {
                if (!isFinishing) {
                    openIdConfigPath?.let { fetchOpenIdConfig(it) } ?: hideLoadingTask()
                }
            }
        }.start()
    }

    /**
     * Registers the message handler here because onResume skipped it in biometric mode, then
     * processes any authorization result that onActivityResult stored.
     */
    override fun onAuthSucceeded(result: BiometricPrompt.AuthenticationResult) {
        ConnectionManager.addListener(messageHandler)
        if (authResponse != null || authException != null) {
            handleAuthResult()
        }
    }

    override fun onAuthError(errorCode: Int, errorMessage: String) {
    }

    /**
     * A response starts the token exchange with the pending button spinning. An exception other
     * than user cancellation shows the connect error, and a cancellation shows nothing. Both
     * fields are cleared afterwards, so each result is handled once.
     */
    private fun handleAuthResult() {
        val response = authResponse
        if (response != null) {
            showButtonLoading(pendingButton)
            exchangeAuthToken(response)
        } else if (!isUserCancellation(authException)) {
            authException?.printStackTrace()
            showConnectError()
        }
        authResponse = null
        authException = null
    }

    // The user closed the authorization flow without finishing it
    private fun isUserCancellation(exception: AuthorizationException?): Boolean {
        return exception != null && exception.type == 0 && exception.code == 1
    }

    /**
     * Hides the loader and lets UrlLauncher decide where to go, given the config, whether back was
     * pressed and whether a second step is required.
     */
    private fun onLoginTaskDone(serverConfig: ServerConfig?) {
        hideLoadingTask()
        UrlLauncher.navigateAfterConfig(
            serverConfig,
            this,
            vApp,
            backPressed,
            serverInfo?.isSecondStepRequired == true
        )
    }

    /**
     * Which cleanup runs depends on progress: during readServerConfig the server is logged out,
     * otherwise any pending URL fetch is cancelled.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (loadingServerInfo) {
            serverInfo?.logout(null)
        } else {
            externalConfigFetcher.cancel()
        }
        backPressed = true
    }

    private fun clearLayoutError(layout: TextInputLayout?) {
        if (layout!!.error != null) {
            layout.error = null
        }
    }

    private fun clearErrors() {
        ignoreTextChanges = false
        val usernameLayout = getViewById<TextInputLayout>(ViewIds.usernameLayout)
        clearLayoutError(usernameLayout)
        val passwordLayout = getViewById<TextInputLayout>(ViewIds.passwordLayout)
        clearLayoutError(passwordLayout)
    }

    /**
     * Mutually constrains the two views, with the lower view's top to the upper view's bottom and
     * the upper view's bottom to the lower view's top, by editing their existing ConstraintLayout
     * params.
     */
    private fun linkViewBelow(viewToUpdate: View, viewAbove: View) {
        val updateParams =
            viewToUpdate.layoutParams as ConstraintLayout.LayoutParams
        updateParams.topToBottom = viewAbove.id
        val aboveParams = viewAbove.layoutParams as ConstraintLayout.LayoutParams
        aboveParams.bottomToTop = viewToUpdate.id
    }

    /**
     * Marks the server state as 1 and broadcasts code 9 so this handler sets connecting. It then
     * interrupts any previous connection thread before starting and storing a new one, so only the
     * newest thread is kept in ConnectionManager.connectionThread.
     */
    private fun connectToServer() {
        ConnectionManager.setServerState(serverId, 1)
        ConnectionManager.notifyListeners(9)
        ConnectionManager.connectionThread?.interrupt()
        ConnectionManager.ConnectionThread(serverInfo, this)
            .also { ConnectionManager.connectionThread = it }
            .start()
    }

    /**
     * Any combined field error is cleared before leaving. The provider extra falls back to "" when
     * the server has no second-step info. For an existing server, the id is passed and this
     * activity finishes at once; for a new server it stays to receive the result.
     */
    override fun openSecondStepVerification(server: ServerInfo, doFinish: Boolean) {
        if (ignoreTextChanges) {
            clearErrors()
        }
        val intent = Intent(this, SecondStepVerificationActivity::class.java)
        intent.putExtra(
            SecondStepVerificationActivity.PROVIDER_EXTRA_KEY,
            if (server.getSecondStepInfo() != null) server.getSecondStepInfo().value else ""
        )
        if (!serverInfo!!.isNew) {
            intent.putExtra("ServerId", serverId)
            finish()
        }

        startActivityForResult(intent, SecondStepVerificationActivity.PIN_TIMEOUT_SECONDS)
    }

    /**
     * A successful second step closes this screen with RESULT_OK. For an authorization result, the
     * response and exception are stored, and in biometric mode they wait for onAuthSucceeded
     * instead of being handled now.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SecondStepVerificationActivity.PIN_TIMEOUT_SECONDS) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
                return
            }
        } else if (requestCode == AUTH_RC && data != null) {
            authResponse = AuthorizationResponse.fromIntent(data)
            authException = AuthorizationException.fromIntent(data)
            if (!shouldUseBiometric()) {
                handleAuthResult()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the letterbox layout to the scroll container after a configuration change.
        applyLetterbox(findViewById<ViewGroup>(R.id.scrollViewContainer), false)
    }

    /**
     * readIntentExtras must come first, because every later setup step dereferences serverInfo.
     * The handler is registered last, after the views it updates exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        if (!readIntentExtras()) {
            finish()
            return
        }
        findLoadingLayout()
        setupToolbar()
        setupTextFields()
        setupViews()
        startExternalLoginCheck()
        ConnectionManager.addListener(messageHandler)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the application's current server, so the next launch without a "ServerId" extra
        // resolves the server through ServerStore.
        vApp.setCurrentServer(null)
    }

    /**
     * Home acts as back; every item is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return true
    }

    /**
     * Registration is paired with onResume or onAuthSucceeded, so no messages arrive while the
     * screen is paused.
     */
    override fun onPause() {
        super.onPause()
        ConnectionManager.removeListener(messageHandler)
    }

    override fun onResume() {
        super.onResume()
        if (!shouldUseBiometric()) {
            ConnectionManager.addListener(messageHandler)
        }
    }

    private fun readUsername(): String {
        return getViewById<TextInputEditText>(ViewIds.usernameInput)!!.text.toString()
    }

    private fun readPassword(): String {
        return getViewById<TextInputEditText>(ViewIds.passwordInput)!!.text.toString()
    }

    private fun isStaySignedInChecked(): Boolean {
        return getViewById<SwitchCompat>(ViewIds.staySignedInSwitch)!!.isChecked
    }

    /**
     * Checks both fields so both errors show together, but moves the keyboard only to the first
     * empty field. For example, with both fields empty, both layouts get errors, the keyboard
     * opens on the username field, and the method returns false.
     */
    private fun validateInput(): Boolean {
        var hasErrors = false

        val username = getViewById<TextInputEditText>(ViewIds.usernameInput)!!
        if (username.text.toString().isEmpty()) {
            val layout = getViewById<TextInputLayout>(ViewIds.usernameLayout)!!
            layout.error = getString(R.string.username_error_msg)
            ViewUtils.showKeyboard(this, getViewById<TextInputEditText>(ViewIds.usernameInput))
            hasErrors = true
        }

        val password = getViewById<TextInputEditText>(ViewIds.passwordInput)!!
        if (password.text.toString().isEmpty()) {
            val layout = getViewById<TextInputLayout>(ViewIds.passwordLayout)!!
            layout.error = getString(R.string.password_error_msg)
            if (!hasErrors) {
                ViewUtils.showKeyboard(this, getViewById<TextInputEditText>(ViewIds.passwordInput))
            }
            hasErrors = true
        }

        return !hasErrors
    }

    /**
     * Exits after hiding the keyboard if input is invalid or a connection is already in progress.
     * Otherwise it stores the credentials, the selected user type and the session flag on
     * serverInfo before connectToServer starts the thread that reads them.
     */
    private fun attemptLogin() {
        ViewUtils.hideKeyboard(this)
        if (!validateInput() || connecting) return
        val currentServer = serverInfo!!
        currentServer.setLoginDetails(
            readUsername(),
            readPassword(),
            isStaySignedInChecked()
        )
        val userType = getViewById<TypeSelectionView>(ViewIds.typeSelectionView)!!.getSelectedUserType()
        serverInfo!!.setUserType(userType)

        if (!serverInfo!!.isSessionActive) {
            serverInfo!!.setFlags(ServerInfo.FLAG_SESSION, true)
        }

        val loginButton = getViewById<LoadingButton>(ViewIds.loginButton)
        showButtonLoading(loginButton)

        vApp?.analyticsTracker?.logNonExternalLoginButtonClicked()

        connectToServer()
    }

    /**
     * The redirect URI is the app scheme, separator and external-login path joined; it must match
     * what the authorization server redirects back to.
     */
    private fun getRedirectUri(): String {
        return getString(R.string.url_scheme) + getString(R.string.app_url_separator) +
                getString(R.string.app_url_login_external)
    }

    /**
     * The single space puts the username layout in error state without text, so only the password
     * layout shows the message.
     */
    private fun showFieldError(message: String) {
        ignoreTextChanges = true
        getViewById<TextInputLayout>(ViewIds.usernameLayout)!!.error = " "
        getViewById<TextInputLayout>(ViewIds.passwordLayout)!!.error = message
    }

    /**
     * When stay-signed-in is on and a session is active, the old session is reset and its flag
     * cleared before the external credentials are installed. The user type is forced to "External"
     * for this connection.
     */
    private fun connectWithExternalToken(
        providerId: String?,
        accessToken: String?,
        refreshToken: String?,
        idToken: String?
    ) {
        val shouldLogout = isStaySignedInChecked() && serverInfo?.isSessionActive == true
        if (shouldLogout) {
            serverInfo?.resetSession()
            serverInfo?.setFlags(ServerInfo.FLAG_SESSION, false)
        }
        serverInfo?.setUserType("External")
        val credentials = ServerInfo.Credentials(
            providerId,
            accessToken,
            refreshToken,
            idToken
        )
        serverInfo?.setCredentials(credentials)
        connectToServer()
    }

    companion object {
        /**
         * Request code that routes the AppAuth result to the authorization branch of
         * onActivityResult.
         */
        private const val AUTH_RC = 81
    }

    /**
     * Each step hides the loader or shows the retry snackbar and stops. A fetch error or an
     * unparsable document counts as a failure, while null content or a missing providers path just
     * hides the loader. Only a full success chains into fetchExternalProviders; a cancelled fetch
     * changes nothing on screen.
     */
    private fun fetchOpenIdConfig(openIdConfigPath: String) {
        Thread {
            externalConfigFetcher.fetch(openIdConfigPath, object : UrlFetcher.ResultListener {
                override fun onResult(content: String?, error: String?) {
                    runOnUiThread {
                        if (error != null) {
                            onExternalConfigFailed()
                            return@runOnUiThread
                        }
                        if (content == null) {
                            hideLoadingTask()
                            return@runOnUiThread
                        }
                        openIdConfig = OpenIdConfig.parse(content)
                        if (openIdConfig == null) {
                            onExternalConfigFailed()
                            return@runOnUiThread
                        }
                        val providersPath = openIdConfig?.externalProvidersConfigPath
                        if (providersPath == null) {
                            hideLoadingTask()
                            return@runOnUiThread
                        }
                        fetchExternalProviders(providersPath)
                    }
                }

                override fun onCancel() {}
            })
        }.start()
    }

    /**
     * Runs on a background thread. loadingServerInfo brackets the config read so that back press
     * can log out during it. The OpenID path is built only when external users are enabled and
     * both the base URL and the discovery path are present; otherwise any path from earlier is
     * kept.
     */
    private fun readServerConfig() {
        serverConfigRead = false
        loadingServerInfo = true
        val serverConfig = serverInfo?.serverConfig
        loadingServerInfo = false
        if (serverConfig != null) {
            serverConfigRead = true
            supportsExternalUsers = serverConfig.isExternalUsersEnabled
            val serverUrl = serverConfig.baseUrl
            val discoveryPath = serverConfig.idpRelativePath
            if (supportsExternalUsers && serverUrl != null && discoveryPath != null) {
                openIdConfigPath = OpenIdConfig.buildConfigPath(serverUrl, discoveryPath)
            }
        }
    }

    /**
     * Same failure rules as fetchOpenIdConfig; on success it adds a button per provider and then
     * hides the loader.
     */
    private fun fetchExternalProviders(externalProvidersConfigPath: String) {
        Thread {
            externalConfigFetcher.fetch(externalProvidersConfigPath, object : UrlFetcher.ResultListener {
                override fun onResult(content: String?, error: String?) {
                    runOnUiThread {
                        if (error != null) {
                            onExternalConfigFailed()
                            return@runOnUiThread
                        }
                        if (content == null) {
                            hideLoadingTask()
                            return@runOnUiThread
                        }
                        externalProviders = ExternalProviders.parse(content)
                        if (externalProviders == null) {
                            onExternalConfigFailed()
                            return@runOnUiThread
                        }
                        addProviderButtons(externalProviders?.providers)
                        hideLoadingTask()
                    }
                }

                override fun onCancel() {}
            })
        }.start()
    }

    /**
     * Returns null when discovery gave no authorization or token endpoint, and startExternalAuth
     * then does nothing. The request uses the code flow with prompt=login and passes the provider
     * through acr_values, so a provider id "abc" is sent as "idp:abc".
     */
    private fun buildAuthRequest(providerId: String): AuthorizationRequest? {
        val authEndpoint = openIdConfig?.authEndpoint
        val tokenEndpoint = openIdConfig?.tokenEndpoint
        if (authEndpoint == null || tokenEndpoint == null) {
            return null
        }
        val serviceConfig = AuthorizationServiceConfiguration(
            Uri.parse(authEndpoint),
            Uri.parse(tokenEndpoint)
        )
        val builder = AuthorizationRequest.Builder(
            serviceConfig,
            "VmsMobileClient",
            "code",
            Uri.parse(getRedirectUri())
        )
        val scopes = listOf("openid", "profile", "email", "offline_access", "managementserver")
        val additionalParams = HashMap<String, String>()
        additionalParams["acr_values"] = "idp:$providerId"
        builder.setScopes(scopes)
        builder.setPrompt("login")
        builder.setAdditionalParameters(additionalParams)
        return builder.build()
    }

    // Adds one login button per identity provider, each placed below the previous one
    private fun addProviderButtons(providers: ArrayList<ExternalProviders.ExternalProvider>?) {
        if (providers == null) {
            return
        }
        // Buttons are chained from the separator down: with two providers, the order is separator,
        // first button, second button.
        var anchorView: View = findViewById(R.id.textViewLineSeparator)
        val topPadding = ViewUtils.dpToPxInt(12)
        val sideInset = resources.getDimension(R.dimen.abc_action_bar_content_inset_material).toInt()
        for (i in 0 until providers.size) {
            val provider = providers[i]
            val button = LoadingButton(this, R.layout.secondary_button_with_loading).apply {
                id = View.generateViewId()
                setText(getString(R.string.external_login_button_text, provider.displayName))
                setOnClickListener { startExternalAuth(this, provider) }
                setPadding(sideInset, topPadding, sideInset, 0)
            }
            getViewById<ConstraintLayout>(ViewIds.loginContainer)!!.addView(button)
            linkViewBelow(button, anchorView)
            anchorView = button
        }
        // The providers group is shown only when at least one button was added.
        if (providers.size > 0) {
            getViewById<Group>(ViewIds.externalProvidersGroup)!!.visibility = View.VISIBLE
        }
    }

    /**
     * Uses the AuthorizationService created in startExternalAuth; if none exists, no exchange is
     * made.
     */
    private fun exchangeAuthToken(authResponse: AuthorizationResponse) {
        val tokenRequest = authResponse.createTokenExchangeRequest()
        authService?.performTokenRequest(tokenRequest) { tokenResponse, authError ->
            onTokenExchanged(tokenResponse, authError)
        }
    }

    /**
     * Success connects with the tokens and the stored providerId. Failure stops the spinner and
     * shows the connect error.
     */
    private fun onTokenExchanged(tokenResponse: TokenResponse?, authError: AuthorizationException?) {
        if (tokenResponse != null) {
            connectWithExternalToken(
                providerId,
                tokenResponse.accessToken,
                tokenResponse.refreshToken,
                tokenResponse.idToken
            )
        } else {
            hideButtonLoadingTask()
            authError?.printStackTrace()
            showConnectError()
        }
    }

    private fun onExternalConfigFailed() {
        hideLoadingTask()
        showExternalLoginError()
    }

    /**
     * Stores the button and provider for use after the authorization activity returns, then
     * launches the provider's login page under AUTH_RC. A new AuthorizationService is created on
     * every click.
     */
    private fun startExternalAuth(button: LoadingButton, provider: ExternalProviders.ExternalProvider) {
        val selectedProviderId = provider.providerId
        ViewUtils.hideKeyboard(this)
        pendingButton = button
        providerId = selectedProviderId
        authService = AuthorizationService(this)
        val authRequest = buildAuthRequest(selectedProviderId)
        if (authRequest == null) return
        val authIntent = authService!!.getAuthorizationRequestIntent(authRequest)
        vApp?.analyticsTracker?.logExternalLoginButtonClicked(provider.displayName)
        startActivityForResult(authIntent, AUTH_RC)
    }
}
