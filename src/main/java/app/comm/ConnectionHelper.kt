/*
 * Offers URL port checks and rewriting, picks SecureHttpConnection for https URLs and
 * HttpConnection otherwise, and reads a stream fully into a string. Each URL-taking method parses
 * the string anew with java.net.URL. A malformed string therefore throws MalformedURLException,
 * except in createConnection, which logs it and returns null. No state is shared, so the calls can
 * come in any order.
 */
package app.comm

import logging.Logger
import app.model.Connection
import app.model.HttpConnection
import app.model.SecureHttpConnection
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL

class ConnectionHelper {
    companion object Helper {
        @JvmStatic
        @Throws(MalformedURLException::class)
        fun withDefaultPort(tailedUrl: String?): String {
            val url = URL(tailedUrl)
            val newURL = if (isHttps(tailedUrl))
                URL(url.protocol, url.host, 443, url.file)
            else
                URL(url.protocol, url.host, 80, url.file)
            return newURL.toString()
        }

        @JvmStatic
        @Throws(MalformedURLException::class)
        fun hasPort(tailedUrl: String?): Boolean {
            val url = URL(tailedUrl)
            return url.port != -1
        }

        @JvmStatic
        fun isValidPort(port: Int): Boolean {
            // Port 0 is rejected, and 65535 is the highest port allowed.
            return port in 1..65535
        }

        @JvmStatic
        @Throws(MalformedURLException::class)
        fun isHttps(tailedUrl: String?): Boolean {
            val url = URL(tailedUrl)
            return url.protocol.equals("https", ignoreCase = true)
        }

        @JvmStatic
        fun createConnection(tailedUrl: String?, connectionType: Int): Connection? {
            if (!tailedUrl.isNullOrEmpty()) {
                // SocketTimeoutException is an InterruptedIOException, and both it and
                // MalformedURLException are IOExceptions, so the IOException catch must stay last;
                // each failure is logged and yields null.
                return try {
                    val url = URL(tailedUrl)
                    if (isHttps(tailedUrl)) {
                        SecureHttpConnection(url, connectionType)
                    } else {
                        HttpConnection(url, connectionType)
                    }
                } catch (e: SocketTimeoutException) {
                    Logger.error(
                        "ConnectionHelper",
                        "SocketTimeoutException has occurred while creating connection!\n ${e.message}")
                    null
                } catch (e: InterruptedIOException) {
                    Logger.error(
                        "ConnectionHelper",
                        "InterruptedIOException has occurred while creating connection!\n ${e.message}")
                    null
                } catch (e: MalformedURLException) {
                    Logger.error(
                        "ConnectionHelper",
                        "MalformedURLException has occurred while creating connection!\n ${e.message}")
                    null
                } catch (e: IOException) {
                    Logger.error(
                        "ConnectionHelper",
                        "IOException has occurred while creating connection!\n ${e.message}")
                    null
                }
            }
            return null
        }

        @JvmStatic
        fun readString(stream: InputStream?): String? {
            stream ?: return null
            val builder = readBytes(stream)
            // The collected bytes are decoded with the platform default charset.
            return builder.toString()
        }

        private fun readBytes(stream: InputStream?): ByteArrayOutputStream? {
            stream ?: return null
            val builder = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var length: Int
            // read returns -1 only at end of stream, so the loop drains it at most 1024 bytes per
            // pass; closing the stream is left to the caller.
            while (stream.read(buffer).also { length = it } != -1) {
                builder.write(buffer, 0, length)
            }
            return builder
        }
    }
}
