/*
 * Measures wall-clock time over repeated start/stop intervals and adds each finished interval to a
 * running total; a startMillis of 0 means stopped.
 */
package app.analytics

class ElapsedTimer {
    private var startMillis: Long = 0L
    private var accumulatedMillis: Long = 0L

    fun reset() {
        startMillis = 0L
        accumulatedMillis = 0L
    }

    /**
     * Truncates: runs of 1500 ms and 800 ms give 2300 ms, or 2 seconds.
     */
    fun elapsedSeconds(): Int {
        return (elapsedMillis() / 1000).toInt()
    }

    fun elapsedMillis(): Long {
        return accumulatedMillis + runningMillis()
    }

    private val isRunning: Boolean
        get() = startMillis != 0L

    fun start() {
        if (isRunning) {
            return
        }
        startMillis = System.currentTimeMillis()
    }

    fun stop() {
        if (!isRunning) {
            return
        }
        accumulatedMillis += runningMillis()
        startMillis = 0L
    }

    private fun runningMillis() = if (isRunning)
        System.currentTimeMillis() - startMillis
    else
        0L
}
