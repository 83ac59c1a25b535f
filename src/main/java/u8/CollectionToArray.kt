/*
 * Copies a collection into an array by iterating it, treating size only as a first guess: the
 * array grows if the iterator yields more elements and is trimmed if it yields fewer.
 */
package u8

import java.lang.reflect.Array as JArray

/**
 * Every empty collection gets this same zero-length array from the first toArray.
 */
private val EMPTY = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>): Array<Any?> {
  val size = collection.size
  if (size == 0) return EMPTY

  val i = collection.iterator()
  if (!i.hasNext()) return EMPTY

  var r = arrayOfNulls<Any?>(size)


  var j = 0
  while (true) {
    r[j] = i.next()
    j++
    if (j >= r.size) {
      if (!i.hasNext())
        return r

      // Grows by about half: j=4 gives 13 ushr 1 = 6. A result not above j is capped at
      // Int.MAX_VALUE - 2.
      var newCapacity = j * 3 + 1 ushr 1
      if (newCapacity <= j) {
        if (j >= Int.MAX_VALUE - 2)
          throw OutOfMemoryError()
        newCapacity = Int.MAX_VALUE - 2
      }
      r = r.copyOf(newCapacity)
    } else if (!i.hasNext()) {
      r = r.copyOf(j)
      break
    }
  }
  return r
}

fun <T> toArray(collection: Collection<*>, a: Array<T?>): Array<T?> {
  val size = collection.size
  if (size == 0) {
    if (a.isNotEmpty())
      a[0] = null
    return a
  }

  val i = collection.iterator()
  if (!i.hasNext()) {
    if (a.isNotEmpty())
      a[0] = null
    return a
  }

  // The caller's array is reused when large enough; otherwise a new array of its component type is
  // made reflectively.
  var r = if (size <= a.size)
    a
  else
    @Suppress("UNCHECKED_CAST") JArray.newInstance(a.javaClass.componentType!!, size) as Array<T?>

  var j = 0
  while (true) {
    @Suppress("UNCHECKED_CAST")
    r[j] = i.next() as T
    j++
    if (j >= r.size) {
      if (!i.hasNext())
        return r

      var newCapacity = j * 3 + 1 ushr 1
      if (newCapacity <= j) {
        if (j >= Int.MAX_VALUE - 2)
          throw OutOfMemoryError()
        newCapacity = Int.MAX_VALUE - 2
      }
      r = r.copyOf(newCapacity)
    } else if (!i.hasNext()) {
      // When the caller's array has room left, a null marks the end instead of trimming.
      if (r === a) {
        a[j] = null
      } else {
        r = r.copyOf(j)
      }
      break
    }
  }
  return r
}
