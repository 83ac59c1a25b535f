package app.comm

import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class UrlFetcher {
    interface ResultListener {
        /**
         * Called when call fetch is complete.
         *
         * @param result fetched data, null in case of error
         * @param error error description, null in case of success
         */
        fun onResult(result: String?, error: String?)

        /**
         * Called when call fetch is canceled.
         *
         * @see .cancel
         */
        fun onCancel()
    }

    /**
     * Cached pool: each fetch gets an idle or a new thread.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool(Executors.defaultThreadFactory())
    private var currentFuture: Future<Unit>? = null
    private var listener: ResultListener? = null

    /**
     * Cancels current fetch task, if one is running.
     *
     * @param callListener if true, and task is canceled successfully, call listener's onCancel
     */
    fun cancel(callListener: Boolean = true) {
        currentFuture?.let { future ->
            future.cancel(true)
            // isCancelled is true only if the task had not finished, so onCancel fires only for a
            // fetch that was actually stopped.
            if (future.isCancelled && callListener) {
                listener?.onCancel()
                listener = null
            }
        }
    }

    /**
     * Fetches url.
     *
     * **NOTE**:
     * implementation uses [executor] and makes
     * synchronous call to it.
     *
     * @param sUrl url to be fetched
     * @param listener result listener
     */
    @Synchronized
    fun fetch(sUrl: String, listener: ResultListener?) {
        // On success the listener is called from the pool thread. On failure it is called from the
        // caller's thread.
        this.listener = listener
        val future = executor.submit(Callable {
            val url = URL(sUrl)
            val charset = Charsets.UTF_8
            val connection = url.openConnection()
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            val bytes = connection.getInputStream().use { it.readBytes() }
            val response = String(bytes, charset)
            this@UrlFetcher.listener?.onResult(response, null)
            this@UrlFetcher.listener = null
        })
        currentFuture = future
        try {
            // Blocks the caller for up to 5000 ms. Past that the task is interrupted and the
            // listener gets onResult(null, "java.util.concurrent.TimeoutException").
            future?.get(5000, TimeUnit.MILLISECONDS)
        } catch (e: ExecutionException) {
            e.printStackTrace()
            // The task is stopped without onCancel. The listener learns of the failure through
            // onResult instead.
            cancel(false)
            this.listener?.onResult(null, e.toString())
            this.listener = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
            cancel(false)
            this.listener?.onResult(null, e.toString())
            this.listener = null
        } catch (e: CancellationException) {
            e.printStackTrace()
            cancel(false)
            this.listener?.onResult(null, e.toString())
            this.listener = null
        } catch (e: TimeoutException) {
            e.printStackTrace()
            cancel(false)
            this.listener?.onResult(null, e.toString())
            this.listener = null
        }
    }
}
