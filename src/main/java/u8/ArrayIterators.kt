package u8

/**
 * Returns an [Iterator] desired to iterate over the elements of the passed array.
 */
fun <T> iterator(array: Array<T>): Iterator<T> = ArrayIterator(array)
