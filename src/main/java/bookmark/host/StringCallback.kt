package bookmark.host

/**
 * Callback that receives a string result.
 */
interface StringCallback {
    /**
     * Called with the result.
     *
     * @param result the received result
     */
    fun onResult(result: String)
}
