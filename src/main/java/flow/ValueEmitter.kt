/*
 * Lets a caller publish a nullable value by suspending emit or plain setValue.
 */
package flow

interface ValueEmitter {
    suspend fun emit(value: Any?)
    fun setValue(value: Any?)
}
