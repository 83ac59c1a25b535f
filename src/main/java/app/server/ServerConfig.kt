/*
 * Finds a reachable server among several base URLs by fetching each one's Configuration endpoint
 * on its own thread and parsing the JSON reply into a ServerConfig. connectToAny starts the probes
 * and blocks on a shared lock. probeServer puts the first reply in result slot 0, records
 * certificate failures in slot 1, and counts responses so the waiter can wake early once every
 * probe has failed. The caller gets slot 0, or slot 1 when nothing was parsed, or null when
 * neither arrived within timeoutMillis.
 */
package app.server

import app.model.Connection
import logging.Logger
import app.comm.ConnectionHelper
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

class ServerConfig {

    var changePasswordRelativePath: String? = null
        private set
    var isExternalUsersEnabled: Boolean = false
        private set
    var idpRelativePath: String? = null
        private set
    private var collectUsageData = false
    private var version: String? = null
    private var footages = false
    private var communicationChannel: String? = null
    private var videoChannel: String? = null
    private var audioChannel: String? = null
    /**
     * Holds the probed connection string exactly as passed in, without the added slash;
     * parseConfig alone leaves it null.
     */
    var baseUrl: String? = null
        private set
    var isBasicUserManagement: Boolean = false
        private set
    /**
     * True only when the reply contained BasicUserManagementEnabled, telling a parsed false apart
     * from a missing key.
     */
    private var basicUserManagementKnown = false
    /**
     * Defaults to true; only the certificate-error path in probeServer builds a config with it
     * false.
     */
    var isCertificateValid: Boolean = true
        private set

    companion object {

        private const val TAG = "ServerConfiguration"
        /**
         * Used by connectToAny both as the total wait budget and as the limit for each single
         * wait.
         */
        var timeoutMillis = 5000L
            private set

        /**
         * Requests the configuration from one connection. The first response stores its
         * configuration in slot 0 and wakes the waiter; a certificate error stores a
         * configuration marked with an invalid certificate in slot 1.
         */
        private fun probeServer(
            connection: String,
            responseCount: AtomicInteger,
            hasStartedInitializing: AtomicBoolean,
            serverConfiguration: Array<ServerConfig?>,
            initialized: Ref.BooleanRef,
            lock: Any,
            connections: Collection<String>
        ) {
            var serverConnection: Connection? = null
            try {
                var base = connection
                if (base[base.length - 1] != '/') base += "/"
                val configUrl = "${base}Configuration"
                serverConnection = ConnectionHelper.createConnection(configUrl, 0)
                if (serverConnection != null) {
                    serverConnection.configure(false)
                    val response = ConnectionHelper.readString(serverConnection.openStream())
                    // Counts every completed read, including ones that arrive after another probe
                    // has already won.
                    responseCount.incrementAndGet()
                    // Only the first non-null reply read while no probe has claimed the result is
                    // parsed; later replies are dropped.
                    if (response != null && !hasStartedInitializing.get()) {
                        hasStartedInitializing.set(true)
                        Logger.log(TAG, "Successful connection: $connection")
                        // parseConfig may return null, in which case slot 0 stays null and the
                        // waiter falls back to slot 1.
                        val config = parseConfig(response)
                        serverConfiguration[0] = config
                        if (config != null) config.baseUrl = connection
                        initialized.element = true
                        // wait and notifyAll need the monitor held, hence the synchronized block
                        // and the cast to Object.
                        synchronized(lock) {
                            ((lock as Object)).notifyAll()
                        }
                    }
                }
            } catch (e: Exception) {
                // CertificateException also covers its expired and not-yet-valid subclasses; the
                // SSL exceptions cover handshake and peer verification failures.
                if (e is SSLHandshakeException ||
                    e is CertificateNotYetValidException ||
                    e is CertificateExpiredException ||
                    e is CertificateException ||
                    e is SSLPeerUnverifiedException
                ) {
                    Logger.log(TAG, "Certificate error with successful connection: $connection")
                    val config = ServerConfig()
                    serverConfiguration[1] = config
                    config.baseUrl = connection
                    serverConfiguration[1]?.isCertificateValid = false
                }
                // Failures count toward completion only while nothing has succeeded; with three
                // connections, the third failing probe gets 3 from incrementAndGet, matches the
                // size and wakes the waiter before the timeout.
                if (!hasStartedInitializing.get()) {
                    if (responseCount.incrementAndGet() == connections.size) {
                        initialized.element = true
                        synchronized(lock) {
                            ((lock as Object)).notifyAll()
                        }
                    }
                }
            } finally {
                serverConnection?.close()
            }
        }

        /**
         * Probes all connections in parallel and returns the first configuration received,
         * or else one recorded for a certificate error, waiting at most [timeoutMillis].
         */
        @JvmStatic
        fun connectToAny(connections: Collection<String>): ServerConfig? {
            if (connections.isEmpty()) return null

            val hasStartedInitializing = AtomicBoolean(false)
            val initialized = Ref.BooleanRef()
            val lock = Any()
            // Slot 0 receives the first parsed reply, slot 1 a configuration marked with an
            // invalid certificate.
            val serverConfiguration = arrayOfNulls<ServerConfig>(2)
            val responseCount = AtomicInteger()
            // One thread per connection; they are not joined and may keep running after this
            // method returns.
            connections.forEach { connection ->
                Thread {
                    probeServer(connection, responseCount, hasStartedInitializing, serverConfiguration, initialized, lock, connections)
                }.start()
            }

            synchronized(lock) {
                val startTime = System.currentTimeMillis()
                // If a probe finished before this block was entered, the flag is already set and
                // no wait happens; the loop also re-checks after spurious wakeups.
                while (!initialized.element) {
                    val elapsed = System.currentTimeMillis() - startTime
                    // Once more than timeoutMillis has passed since the start, the loop stops and
                    // whatever the slots hold is returned.
                    if (elapsed > timeoutMillis) break
                    try {
                        ((lock as Object)).wait(timeoutMillis)
                    } catch (e: InterruptedException) {
                        // Interruption ends the wait early with whatever has been stored so far.
                        break
                    }
                }
            }

            // Falls back to the certificate-error configuration so the caller can report the
            // invalid certificate.
            if (serverConfiguration[0] == null && serverConfiguration[1] != null) {
                serverConfiguration[0] = serverConfiguration[1]
            }

            return serverConfiguration[0]
        }

        fun parseConfig(response: String?): ServerConfig? {
            if (response == null || response.isEmpty()) return null
            val config = ServerConfig()
            try {
                val json = extractJson(response)
                val jsonObj = JSONObject(json)

                // Each key is copied only when present; a value of the wrong type makes the getter
                // throw JSONException, which discards the whole configuration.
                if (jsonObj.has("BasicUserManagementEnabled")) {
                    config.basicUserManagementKnown = true
                    config.isBasicUserManagement = jsonObj.getBoolean("BasicUserManagementEnabled")
                }
                if (jsonObj.has("ChangePasswordRelativePath")) {
                    config.changePasswordRelativePath = jsonObj.getString("ChangePasswordRelativePath")
                }
                if (jsonObj.has("ExternalUsersEnabled")) {
                    config.isExternalUsersEnabled = jsonObj.getBoolean("ExternalUsersEnabled")
                }
                if (jsonObj.has("IdpRelativePath")) {
                    config.idpRelativePath = jsonObj.getString("IdpRelativePath")
                }
                if (jsonObj.has("CollectUsageData")) {
                    config.collectUsageData = jsonObj.getBoolean("CollectUsageData")
                }
                if (jsonObj.has("Version")) {
                    config.version = jsonObj.getString("Version")
                }
                if (jsonObj.has("Footages")) {
                    config.footages = jsonObj.getBoolean("Footages")
                }
                if (jsonObj.has("CommunicationChanel")) {
                    config.communicationChannel = jsonObj.getString("CommunicationChanel")
                }
                if (jsonObj.has("VideoChanel")) {
                    config.videoChannel = jsonObj.getString("VideoChanel")
                }
                if (jsonObj.has("AudioChannel")) {
                    config.audioChannel = jsonObj.getString("AudioChannel")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }

            return config
        }

        private fun extractJson(response: String): String {
            val startIndex: Int
            val endIndex: Int
            if (response.startsWith("{") && response.endsWith("}")) return response
            // Example: abc{"a":1}xyz gives start 3 and end 9, yielding {"a":1}; with no braces at
            // all the whole string is returned and JSONObject rejects it.
            startIndex = response.indexOf("{").takeIf { it != -1 } ?: 0
            endIndex = response.lastIndexOf("}").takeIf { it != -1 } ?: (response.length - 1)
            return response.substring(startIndex, endIndex + 1)
        }
    }
}
