package app.callbacks

/**
 * Notified with the new local time each time it changes.
 */
interface TimeCallback
{
    fun onTimeChanged(localTime: Long)
}
