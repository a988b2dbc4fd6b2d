@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package bytestring

import okio.SegmentedByteString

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

// Finds the segment index for [pos] by searching pos + 1 among the first segments.size entries of directory.
internal fun SegmentedByteString.segment(pos: Int): Int {
  val index = directory.binarySearch(pos + 1, 0, segments.size)
  // A miss becomes its insertion point, the first entry above pos + 1.
  return if (index < 0) index.inv() else index
}
