package u8

/**
 * An iterator over the elements of an array.
 */
internal class ArrayIterator<T>(private val array: Array<T>) : Iterator<T> {
  private var index = 0
  override fun hasNext() = index < array.size
  override fun next(): T {
    try {
      return array[index++]
    } catch (e: ArrayIndexOutOfBoundsException) {
      // Undo the increment so a failed call leaves the position unchanged.
      index--
      throw NoSuchElementException(e.message)
    }
  }
}
