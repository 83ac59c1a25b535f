/*
 * Turns the app's managed configuration from RestrictionsManager into a ServerInfo for an
 * ActiveDirectory login. loadLoginInfo reads the restrictions through readRestrictedConfig, which
 * checks the version key and validates name, address and port in createConfig. It then hands the
 * result to buildActiveDirectoryLogin. Every failed step returns null, so callers get either a
 * complete server entry or nothing, and a null activity also yields null.
 */
package app.manager

import android.app.Activity
import android.content.Context
import android.content.RestrictionsManager
import app.comm.ConnectionHelper
import alarmfilter.ServerAddress
import com.velvoza.mobile.ServerInfo
import com.siemens.siveillancevms.R

/**
 * Loads addresses from the application managed configuration
 */
class RestrictionsLoader(private val activity: Activity?)
{
    fun loadLoginInfo(): ServerInfo?
    {
        val config = readRestrictedConfig()
        return if (config == null) {
            null
        }
        else {
            // The port goes into the second ServerAddress argument for a plain connection and into
            // the third for a secure one, with -1 in the other; for example secure port 443 gives
            // (address, -1, 443) and plain port 80 gives (address, 80, -1).
            buildActiveDirectoryLogin(ServerAddress(config.address,
                if (config.isSecure) -1 else config.port,
                if (config.isSecure) config.port else -1), config.name, config.isSecure
            )
        }
    }

    /**
     * A class to store the loaded configs
     * @property name the name of the imported server
     * @property address the server address
     * @property port the server port
     * @property isSecure the flag for secure connection
     */
    class RestrictionsConfig(private val nameField: String, private val addressField: String, private val portField: Int, private val secureField: Boolean) {
        val name: String
            get() = nameField
        val address: String
            get() = addressField
        val port: Int
            get() = portField
        val isSecure: Boolean
            get() = secureField
    }

    /**
     * Loads the config from the restrictions manager
     * @return the config if successfully read, otherwise null
     */
    private fun readRestrictedConfig(): RestrictionsConfig? {
        if(activity != null) {
            val restrictionsManager = getRestrictionsManager(activity)
            if(restrictionsManager != null) {
                val applicationRestrictions = restrictionsManager.applicationRestrictions
                if (applicationRestrictions != null) {
                    // Without the version key nothing is read; with it, the value must equal the
                    // version string resource exactly, case included, or the config is rejected.
                    if (applicationRestrictions.containsKey(VERSION_CONFIG_KEY)) {
                        val version = applicationRestrictions.getString(VERSION_CONFIG_KEY)
                        if ((version == null) || !version.equals(
                                activity.getString(R.string.version_app_restrictions_1_0_0),
                                false
                            )
                        ) {
                            return null
                        }
                        // A missing name or address arrives as null and a missing port as -1,
                        // while a missing secure flag defaults to true, so an unset flag means a
                        // secure connection.
                        return createConfig(
                            applicationRestrictions.getString(
                                SERVER_NAME_CONFIG_KEY,
                                null
                            ), applicationRestrictions.getString(SERVER_ADDRESS_CONFIG_KEY, null),
                            applicationRestrictions.getInt(SERVER_PORT_CONFIG_KEY, -1),
                            applicationRestrictions.getBoolean(
                                SERVER_SECURE_CONNECTION_CONFIG_KEY,
                                true
                            )
                        )
                    }
                }
            }
        }
        return null
    }

    private fun buildActiveDirectoryLogin(address: ServerAddress?, name:String?, secureConnection: Boolean):
            ServerInfo? {
        if (activity != null) {
            if (address != null && !name.isNullOrEmpty()) {
                // A secure connection adds FLAG_SECURE to FLAG_ENABLED; both cases also get the
                // automatic-connection and app-config flags below.
                val flags =
                    if (secureConnection) ServerInfo.FLAG_SECURE or ServerInfo.FLAG_ENABLED else ServerInfo.FLAG_ENABLED
                // The connection flags combined with the fixed login flags
                val serverInfo = ServerInfo(
                    0, name, "", "", "",
                    flags or ServerInfo.FLAG_AUTOMATIC_CONNECTIONS or ServerInfo.FLAG_APP_CONFIG,
                    "", "", null, "", "",
                    0, "", "ActiveDirectory"
                )
                serverInfo.setServerAddress(address)
                return serverInfo
            }
        }
        return null
    }

    /**
     * Returns null when the service is absent or is not a RestrictionsManager.
     */
    private fun getRestrictionsManager(activity: Activity): RestrictionsManager? {
        val service = activity.getSystemService(Context.RESTRICTIONS_SERVICE)
        if (service is RestrictionsManager) {
            return service
        }
        return null
    }

    private fun createConfig(name: String?, address: String?, port: Int, secure : Boolean): RestrictionsConfig? {
        // Empty strings are rejected like nulls, and the port must pass
        // ConnectionHelper.isValidPort, which also decides what happens to the -1 default.
        return if(name.isNullOrEmpty() || address.isNullOrEmpty() || !ConnectionHelper.isValidPort(port)) {
            null
        } else {
            RestrictionsConfig(name, address, port, secure)
        }
    }

    companion object {
        private const val VERSION_CONFIG_KEY = "version_config"
        private const val SERVER_NAME_CONFIG_KEY = "server_name_config"
        private const val SERVER_ADDRESS_CONFIG_KEY = "server_address_config"
        private const val SERVER_PORT_CONFIG_KEY = "server_port_config"
        private const val SERVER_SECURE_CONNECTION_CONFIG_KEY = "server_secure_connection_config"
    }
}
