/*
 * Lets the user type a server name, address and port, pick a secure or plain protocol, and then
 * either test the connection and go on to login or save the server for later. Text watchers trim
 * input, clear field errors and copy the port field into one of two remembered ports, chosen by
 * the protocol; switching protocol refills the field from the other port. Both actions run
 * validateInputs first and build a ServerAddress from the fields and ports. A snapshot built in
 * onCreate is compared on back press to decide whether to ask before discarding edits.
 */
package com.velvoza.mobile.ux.activities

import app.ui.adapters.DropDownAdapter
import alarmfilter.ServerAddress
import alarmfilter.ServerStore
import alarmfilter.ViewIds.continueButton
import alarmfilter.ViewIds.progressOverlay
import alarmfilter.ViewIds.protocolLayout
import alarmfilter.ViewIds.saveButton
import alarmfilter.ViewIds.serverAddressInput
import alarmfilter.ViewIds.serverAddressLayout
import alarmfilter.ViewIds.serverNameInput
import alarmfilter.ViewIds.serverNameLayout
import alarmfilter.ViewIds.serverPortInput
import alarmfilter.ViewIds.serverPortLayout
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.velvoza.mobile.ServerInfo
import com.velvoza.mobile.uielements.LoadingButton
import com.velvoza.mobile.ux.LocalizedActivity
import com.velvoza.mobile.ux.LoginActivity
import com.siemens.siveillancevms.R
import app.manager.applyLetterbox
import app.manager.createHolder
import app.manager.showSnackbar
import identity.OpenIdConfig
import app.server.ServerConfig
import app.ui.ViewUtils

class AddServerManuallyActivity : LocalizedActivity(), AdapterView.OnItemClickListener {

    /**
     * Snapshot of the form built right after setup; onBackPressed rebuilds the config and compares
     * it with this to detect edits.
     */
    private var originalServer: ServerInfo? = null
    /**
     * Set in setupProtocolSelector; while it is null, isSecureProtocol returns false.
     */
    private var protocolAdapter: DropDownAdapter? = null
    /**
     * Remembered port for the plain protocol, and below it the one for the secure protocol. The
     * port field shows only the port of the current protocol, and each port keeps its value while
     * the other is shown.
     */
    private var httpPort = "8081"
    private var streamPort = "8082"

    private val nameWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        
        // Leading whitespace is stripped by setting the text again, which re-enters this watcher
        // once; the second pass finds no leading whitespace and stops. Example: "  Lab" becomes
        // "Lab".
        override fun afterTextChanged(editable: Editable?) {
            if (editable != null && editable.isNotEmpty() && editable[0].isWhitespace()) {
                findViewById<TextInputEditText>(serverNameInput)
                    .setText(editable.trimStart())
            }
            if (!isNameEmpty()) {
                clearError(findViewById(serverNameLayout))
            }
        }
        
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    private val addressWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        
        override fun afterTextChanged(editable: Editable?) {
            // Spaces at either end are trimmed the same way, but spaces inside the address are
            // kept.
            if (editable != null && containsSpace(editable)) {
                findViewById<TextInputEditText>(serverAddressInput)
                    .setText(editable.trim())
            }
            if (!isAddressEmpty()) {
                clearError(findViewById(serverAddressLayout))
            }
        }
        
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    private val portWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        
        override fun afterTextChanged(editable: Editable?) {
            // The edited text goes to the port of the current protocol, so switching protocol and
            // back restores what the user typed. Non-numeric text is stored as it is and is
            // replaced by a default only when parsed.
            if (editable != null) {
                if (isSecureProtocol()) {
                    setStreamPort(editable.toString())
                } else {
                    setHttpPort(editable.toString())
                }
            }
            if (!isPortEmpty()) {
                clearError(findViewById(serverPortLayout))
            }
        }
        
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * When validation fails, this only marks the fields and makes no connection attempt.
     */
    private fun startConnection() {
        if (validateInputs()) {
            showProgress()
            val server = buildConnection()
            // The connection attempt runs off the UI thread, and its result is applied inside
            // runOnUiThread because views may only be touched there.
            Thread {
                val config = ServerConfig.connectToAny(listOf(server.getUrl(isSecureProtocol())))
                // Logged whether or not the connection worked.
                vApp.getAnalyticsTracker().logContinueLoginButtonClicked()
                
                runOnUiThread {
                    hideProgress()
                    // A null config means no URL answered. A reachable server with an invalid
                    // certificate is refused before login.
                    when {
                        config == null -> showSnackbar(this, getString(R.string.msg_error_connecting))
                        !config.isCertificateValid -> showSnackbar(this, getString(R.string.msg_certificate_invalid))
                        else -> onConnectionSuccess(server, config)
                    }
                }
            }.start()
        }
    }

    /**
     * Every field is checked and marked, not just the first empty one, but the keyboard opens only
     * on the first empty field in name, address, port order. Example: with the name filled and the
     * address and port empty, two errors are shown, the keyboard opens on the address field and
     * the result is false.
     */
    private fun validateInputs(): Boolean {
        val nameEmpty = isNameEmpty()
        val addressEmpty = isAddressEmpty()
        val portEmpty = isPortEmpty()
        var firstErrorFound = false

        when {
            nameEmpty -> {
                showError(findViewById(serverNameLayout), getString(R.string.edit_server_name_error_required))
                ViewUtils.showKeyboard(this, findViewById(serverNameInput))
                firstErrorFound = true
            }
            else -> clearError(findViewById(serverNameLayout))
        }

        when {
            addressEmpty -> {
                showError(findViewById(serverAddressLayout), getString(R.string.edit_server_address_error_required))
                if (!firstErrorFound) {
                    ViewUtils.showKeyboard(this, findViewById(serverAddressInput))
                    firstErrorFound = true
                }
            }
            else -> clearError(findViewById(serverAddressLayout))
        }

        when {
            portEmpty -> {
                showError(findViewById(serverPortLayout), getString(R.string.edit_server_port_error_required))
                if (!firstErrorFound) {
                    ViewUtils.showKeyboard(this, findViewById(serverPortInput))
                }
            }
            else -> clearError(findViewById(serverPortLayout))
        }

        return !nameEmpty && !addressEmpty && !portEmpty
    }

    private fun buildConnection(): ServerAddress {
        return ServerAddress(getServerAddress(), parseHttpPort(), parseStreamPort()) 
    }

    /**
     * Flags start from a protocol-dependent value with 0x40 added, and 2 is added when the store
     * is not on its first run. Example: secure and not first run gives 20 or 0x40 = 84, then 84 or
     * 2 = 86; plain on first run gives 4 or 0x40 = 68.
     */
    private fun buildServerConfig(server: ServerAddress): ServerInfo {
        // State flags depend on the selected protocol and on the server store
        var savedServerState = (if (isSecureProtocol()) 20 else 4) or 0x40

        // The store is opened only to read the first-run state and is closed right after.
        val store = ServerStore(this)
        if (!store.isFirstRun()) {
            savedServerState = savedServerState or 2
        }
        store.close()

        val serverConfig = ServerInfo(0L, getServerName(), "", "", "", savedServerState, "", "", null, "", "", 0, "", "ActiveDirectory")
        serverConfig.address = server
        return serverConfig
    }

    /**
     * Falls back to 8081 when the stored text is not an Int, for example empty, "80a" or a number
     * above Int range. parseStreamPort does the same with 8082.
     */
    private fun parseHttpPort(): Int {
        return try {
            httpPort.toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            "8081".toInt()
        }
    }

    private fun parseStreamPort(): Int {
        return try {
            streamPort.toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            "8082".toInt()
        }
    }

    private fun setHttpPort(port: String) {
        httpPort = port
    }

    private fun setStreamPort(port: String) {
        streamPort = port
    }

    private fun getServerName(): String {
        return findViewById<TextInputEditText>(serverNameInput).text.toString().trim()
    }

    private fun getServerAddress(): String {
        return findViewById<TextInputEditText>(serverAddressInput).text.toString().trim()
    }

    private fun hideProgress() {
        findViewById<View>(progressOverlay).visibility = View.GONE
        findViewById<LoadingButton>(continueButton).showLoaded()
    }

    private fun isAddressEmpty(): Boolean {
        return findViewById<TextInputEditText>(serverAddressInput).text?.trim().isNullOrEmpty()
    }

    private fun isNameEmpty(): Boolean {
        return findViewById<TextInputEditText>(serverNameInput).text?.trim().isNullOrEmpty()
    }

    private fun isPortEmpty(): Boolean {
        return findViewById<TextInputEditText>(serverPortInput).text?.trim().isNullOrEmpty()
    }

    /**
     * Position 0 of the protocol list is the secure entry, the one given the secure icon in
     * setupProtocolSelector.
     */
    private fun isSecureProtocol() = protocolAdapter?.selectedPosition == 0

    private fun onConnectionSuccess(server: ServerAddress, config: ServerConfig) {
        openLoginScreen(server, config.isExternalUsersEnabled, config.baseUrl, config.idpRelativePath)
    }

    /**
     * Unlike startConnection, saving makes no network call: the entered server is stored as it is
     * and the screen closes with RESULT_OK.
     */
    private fun saveServer() {
        if (validateInputs()) {
            vApp.getAnalyticsTracker().logSaveAndLoginLaterButtonClicked()
            
            val serverConfig = buildServerConfig(buildConnection())
            
            val store = ServerStore(this)
            // When the new server counts as default, the store refreshes its servers before the
            // insert, and a toast names the new default server.
            if (serverConfig.isDefaultServer()) {
                store.refreshServers()
                
                val message = resources.getString(R.string.msg_server_set_default, serverConfig.getName())
                ViewUtils.makeToast(this, message, Toast.LENGTH_SHORT).show()
            }
            store.insertServer(serverConfig)
            store.close()
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Leaves the layout untouched when no error is shown.
     */
    private fun clearError(layout: TextInputLayout) {
        if (layout.error != null) {
            layout.error = null
        }
    }

    // Only spaces that trim removes count, so that the trimmed text does not trigger the watcher again.
    private fun containsSpace(editable: Editable) = editable.length != editable.trim().length

    /**
     * Setting the text fires portWatcher, which writes the same value back to the port of the
     * current protocol, so callers must update the protocol first.
     */
    private fun fillPortField(isHttps: Boolean) {
        if (isHttps) {
            findViewById<TextInputEditText>(serverPortInput).setText(streamPort)
        } else {
            findViewById<TextInputEditText>(serverPortInput).setText(httpPort)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.action_bar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.close_white)
            title = getString(R.string.add_server_screen_title)
        }
    }

    private fun setupButtons() {
        var icon = R.drawable.ic_arrow_btn_next
        // In right-to-left layouts the arrow icon is swapped for its mirrored version.
        val windowManager = resources.configuration.layoutDirection
        if (windowManager == View.LAYOUT_DIRECTION_RTL) {
            icon = R.drawable.ic_arrow_btn_next_rtl
        }
        findViewById<LoadingButton>(continueButton).setIcon(icon)
        findViewById<LoadingButton>(continueButton).setText(getString(R.string.btn_continue_login))
        
        findViewById<LoadingButton>(continueButton).setOnClickListener {
            ViewUtils.hideKeyboard(this)
            startConnection()
        }
        findViewById<MaterialButton>(saveButton).setOnClickListener {
            saveServer()
        }
    }

    /**
     * Position 0 is selected at start, so a new server defaults to the secure protocol, matching
     * the 8082 that setupTextFields put in the port field.
     */
    private fun setupProtocolSelector() {
        val entries = resources.getStringArray(R.array.protocol_selector)
        val icons = arrayOf<Int?>(R.drawable.ic_secure, null)
        val adapter = DropDownAdapter(this, entries, icons)
        adapter.selectedPosition = 0
        protocolAdapter = adapter

        val acTextView = findViewById<TextInputLayout>(protocolLayout).editText as MaterialAutoCompleteTextView
        acTextView.setDropDownBackgroundResource(R.drawable.drop_down_popup_background)
        acTextView.dropDownVerticalOffset = 0
        acTextView.onItemClickListener = this
        acTextView.setAdapter(adapter)
        // Passing false sets the shown text without filtering the drop-down list.
        acTextView.setText(entries[0], false)
    }

    private fun setupTextFields() {
        // Runs before the watchers are added, so these initial texts do not pass through the
        // watchers or change the remembered ports.
        fillPortField(true)
        findViewById<TextInputEditText>(serverNameInput).setText(getString(R.string.edit_server_name_default_text))
        findViewById<TextInputEditText>(serverNameInput).addTextChangedListener(nameWatcher)
        findViewById<TextInputEditText>(serverAddressInput).addTextChangedListener(addressWatcher)
        findViewById<TextInputEditText>(serverPortInput).addTextChangedListener(portWatcher)
    }

    private fun showError(layout: TextInputLayout, error: String) {
        layout.error = error
    }

    private fun showProgress() {
        findViewById<View>(progressOverlay).visibility = View.VISIBLE
        findViewById<LoadingButton>(continueButton).showLoading()
    }

    private fun confirmDiscard() {
        val holder = createHolder()
        // Discard calls super.onBackPressed directly, so the unsaved-changes check in
        // onBackPressed does not run a second time.
        val builder = ViewUtils.createDialogBuilder(this, -1)
            .setTitle(R.string.dlg_unsaved_changes_title)
            .setMessage(R.string.dlg_unsaved_changes_description)
            .setPositiveButton(R.string.dlg_btn_unsaved_changes_discard) { _, _ -> super.onBackPressed() }
            .setNegativeButton(R.string.dlgCancelBtn, null)
        holder.showBuilderInContext(builder, this)
    }

    /**
     * The OpenID path is added only when the server allows external users and reports both the
     * base URL and the relative path.
     */
    private fun openLoginScreen(server: ServerAddress, supportsExternalUsers: Boolean, baseUrl: String?, relativePath: String?) {
        val loginIntent = Intent(this, LoginActivity::class.java)
        loginIntent.putExtra("ServerConfigurationRead", true)
        if (supportsExternalUsers && baseUrl != null && relativePath != null) {
            loginIntent.putExtra("ServerSupportsExternalUsers", true)
            loginIntent.putExtra("ServerOpenIdConfigurationPath", OpenIdConfig.buildConfigPath(baseUrl, relativePath))
        }
        // The current server is set on the application before the login screen starts and is
        // marked as manually added right after.
        vApp.setCurrentServer(buildServerConfig(server))
        vApp.getCurrentServer()!!.setManuallyAdded(true)
        // Request code 80 is matched in onActivityResult.
        startActivityForResult(loginIntent, 80)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful login also closes this screen with RESULT_OK, which passes the result on to
        // the screen that opened it.
        if (requestCode == 80 && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onBackPressed() {
        // The form is rebuilt and compared with the snapshot from onCreate. When they differ, the
        // user must confirm before the edits are discarded.
        if (originalServer != buildServerConfig(buildConnection())) {
            confirmDiscard()
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLetterbox(findViewById<ViewGroup>(R.id.scrollViewContainer), false)
    }

    /**
     * The protocol selector is set up before the snapshot is taken because isSecureProtocol
     * decides the state flags in buildServerConfig.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.add_server_manually_layout)
        super.onCreate(savedInstanceState)

        setupToolbar()
        setupTextFields()
        setupProtocolSelector()
        setupButtons()
        
        originalServer = buildServerConfig(buildConnection())
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Picking the protocol that is already selected changes nothing, so the typed port is
        // kept.
        if (protocolAdapter?.selectedPosition == position) {
            return
        }

        // The selection is stored before fillPortField so the watcher files the refilled text
        // under the new protocol.
        protocolAdapter?.selectedPosition = position
        // The start icon is shown only for the secure protocol.
        findViewById<TextInputLayout>(protocolLayout).isStartIconVisible = isSecureProtocol()
        fillPortField(isSecureProtocol())
        
        clearError(findViewById(serverPortLayout))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow goes through onBackPressed so it gets the same unsaved-changes check.
            // Every item is reported as handled.
            onBackPressed()
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        ViewUtils.hideKeyboard(this)
    }
}
