package bytestring

import jd.y_2

/**
 * Searches [value] between [fromIndex] (inclusive) and [toIndex] (exclusive) of this sorted array.
 * Returns its index, or -(insertion point) - 1 if it is not there.
 */
internal fun IntArray.binarySearch(value: Int, fromIndex: Int, toIndex: Int): Int {
  var left = fromIndex
  var right = toIndex - 1
  while (left <= right) {
    // The unsigned shift keeps the midpoint right even if left + right overflows Int.
    val mid = (left + right) ushr 1
    val midVal = this[mid]
    when {
      midVal < value -> left = mid + 1
      midVal > value -> right = mid - 1
      else -> return mid
    }
  }
  return -left - 1
}

// Finds the segment index for [pos] by searching pos + 1 among the first R().size entries of Q().
internal fun y_2.segment(pos: Int): Int {
  val index = Q().binarySearch(pos + 1, 0, R().size)
  // A miss becomes its insertion point, the first entry above pos + 1.
  return if (index < 0) index.inv() else index
}
