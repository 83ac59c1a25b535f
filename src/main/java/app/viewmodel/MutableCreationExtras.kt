/*
 * Writable extras: copies every entry of the initial extras at construction, then reads and writes
 * its own map by key.
 */
package app.viewmodel

class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.Empty) : CreationExtras() {

    init {
        map.putAll(initialExtras.map)
    }

    override fun <T> get(key: Key<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return map[key] as T?
    }

    /**
     * Set an element associated with the given key.
     */
    public operator fun <T> set(key: Key<T>, t: T) {
        map[key] = t
    }
}
