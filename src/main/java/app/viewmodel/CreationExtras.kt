package app.viewmodel

abstract class CreationExtras {
    /**
     * An implementation of [CreationExtras] that doesn't contain any elements
     * and always returns `null` from [get] calls.
     */
    object Empty : CreationExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }

    /**
     * Key for the elements of [CreationExtras].
     * [T] is the type of an element associated with this key.
     */
    interface Key<T>

    /**
     * Backing store that MutableCreationExtras copies from its initial extras; Empty's get never
     * reads it.
     */
    internal val map = mutableMapOf<Key<*>, Any?>()

    /**
     * Returns an element associated with the given key.
     */
    abstract fun <T> get(key: Key<T>): T?
}
