/*
 * Provides byte-level helpers for the bytestring package. They turn a UTF-8 code point count into
 * a UTF-16 char offset, map a hex character to its value and copy a ByteString range into an okio
 * Buffer. The internal wrappers forward to private implementations, so utf16SizeOfPrefix and
 * parseHexDigit define how they behave.
 */
package bytestring

import okio.Buffer
import okio.ByteString

/**
 * Lowercase digits indexed by value, so hexDigits[11] is 'b'.
 */
internal val hexDigits: CharArray =
  charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

internal fun codePointIndexToCharIndex(
  bytes: ByteArray,
  codePointCount: Int,
): Int = utf16SizeOfPrefix(bytes, codePointCount)

internal fun hexDigitValue(c: Char): Int = parseHexDigit(c)

/**
 * Decodes [bytes] as UTF-8 and returns the number of UTF-16 chars taken by its first
 * [codePointCount] code points, or by all of them if there are fewer. Returns -1 if a control
 * character other than '\n' and '\r', a U+FFFD or a malformed sequence comes before that.
 */
private fun utf16SizeOfPrefix(
  bytes: ByteArray,
  codePointCount: Int,
): Int {
  // i walks the bytes, j counts the code points consumed and result sums their UTF-16 lengths.
  val length = bytes.size
  var i = 0
  var result = 0
  var j = 0
  while (i < length) {
    val b0 = bytes[i].toInt()
    val codePoint: Int
    val byteCount: Int
    if (b0 >= 0) {
      // 0xxxxxxx
      codePoint = b0
      byteCount = 1
    } else if (b0 shr 5 == -2) {
      // 110xxxxx 10xxxxxx
      if (length <= i + 1) return if (j == codePointCount) result else -1
      val b1 = bytes[i + 1].toInt()
      if ((b1 and 0xc0) != 0x80) return if (j == codePointCount) result else -1
      // The xor constant strips the marker bits and the sign extension, so the bytes C3 A9 give
      // 0xE9.
      codePoint = b1 xor 0xf80 xor (b0 shl 6)
      // Values below 0x80 are overlong encodings and are rejected.
      if (codePoint < 0x80) return if (j == codePointCount) result else -1
      byteCount = 2
    } else if (b0 shr 4 == -2) {
      // 1110xxxx 10xxxxxx 10xxxxxx
      if (length <= i + 2) return if (j == codePointCount) result else -1
      val b1 = bytes[i + 1].toInt()
      if ((b1 and 0xc0) != 0x80) return if (j == codePointCount) result else -1
      val b2 = bytes[i + 2].toInt()
      if ((b2 and 0xc0) != 0x80) return if (j == codePointCount) result else -1
      codePoint = b2 xor -0x1e080 xor (b1 shl 6) xor (b0 shl 12)
      if (codePoint < 0x800) return if (j == codePointCount) result else -1
      if (codePoint in 0xd800..0xdfff) return if (j == codePointCount) result else -1
      byteCount = 3
    } else if (b0 shr 3 == -2) {
      // 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
      if (length <= i + 3) return if (j == codePointCount) result else -1
      val b1 = bytes[i + 1].toInt()
      if ((b1 and 0xc0) != 0x80) return if (j == codePointCount) result else -1
      val b2 = bytes[i + 2].toInt()
      if ((b2 and 0xc0) != 0x80) return if (j == codePointCount) result else -1
      val b3 = bytes[i + 3].toInt()
      if ((b3 and 0xc0) != 0x80) return if (j == codePointCount) result else -1
      codePoint = b3 xor 0x381f80 xor (b2 shl 6) xor (b1 shl 12) xor (b0 shl 18)
      if (codePoint > 0x10ffff) return if (j == codePointCount) result else -1
      if (codePoint in 0xd800..0xdfff) return if (j == codePointCount) result else -1
      if (codePoint < 0x10000) return if (j == codePointCount) result else -1
      byteCount = 4
    } else {
      // Malformed sequence
      return if (j == codePointCount) result else -1
    }

    // This returns before the control check, so the code point after the prefix is only decoded
    // and never judged.
    if (j == codePointCount) return result
    // The range 127..159 covers DEL and the C1 controls.
    if (codePoint != 10 && codePoint != 13 && (codePoint in 0..31 || codePoint in 127..159) ||
      codePoint == 65533
    ) {
      return -1
    }
    // Supplementary code points need a surrogate pair, so a 4-byte emoji adds 2.
    result += if (codePoint < 65536) 1 else 2
    i += byteCount
    j++
  }
  return result
}

/**
 * Accepts either case, so 'B' and 'b' both give 11. Any other char throws
 * IllegalArgumentException.
 */
private fun parseHexDigit(c: Char): Int {
  return when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> throw IllegalArgumentException("Unexpected hex digit: $c")
  }
}

internal fun ByteString.commonWrite(
  buffer: Buffer,
  offset: Int,
  byteCount: Int,
) {
  buffer.write(this, offset, byteCount)
}
