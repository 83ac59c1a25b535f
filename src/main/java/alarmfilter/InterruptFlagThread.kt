package alarmfilter

/**
 * Thread that reports interruption through its own flag, which only [interrupt] sets.
 */
open class InterruptFlagThread(name: String) : Thread(name) {

    /**
     * Unlike the thread's own status, this flag is never cleared once set.
     */
    @Volatile private var interrupted = false

    override fun interrupt() {
        super.interrupt()
        interrupted = true
    }

    override fun isInterrupted(): Boolean {
        return interrupted
    }
}
