/*
 * Moves an agreement timestamp and a user id out of a legacy binary file into the settings store
 * by scanning the raw bytes instead of opening the file with a database library. migrate drives
 * every step. It finds the apiKey text, then follows two-byte position references back through
 * runs of four 0x41 bytes using findApiKeyRef, findRecordIndex and findMarkerEnd. It then reads
 * the two fields with readUShort, isTimestampAt and readLong. The helpers share no state: each
 * only reads the byte array and returns an index or value, and the index searches return -1 when
 * nothing matches.
 */
package app.log

import android.content.Context
import app.beacon.db.BbSettingsDao
import app.beacon.db.UserStatusDao
import beacon.AuthState
import java.io.File

class RealmMigration {
	companion object {
		/**
		 * 旧 Realm ファイル (library.bb_db) から agreementTimestamp と userId を読み出して設定へ移行します
		 */
		fun migrate(context: Context, apiKey: String): Boolean {
			DebugLog.logger.debug(TAG, "migrateRealmData")
			// An empty key is rejected before any search, since every later step starts from where
			// the key's bytes appear.
			if (apiKey.isEmpty()) return false

			val realmFile = File(context.filesDir, "library.bb_db")
			if (!realmFile.exists()) {
				DebugLog.logger.debug(TAG, "ファイルが存在しない")
				// migrateそのものは成功としています
				BbSettingsDao.getInstance().updateSettings(realmDataMigrated = true)
				return true
			}

			val realmdb = realmFile.readBytes()

			DebugLog.logger.debug(TAG, "読み込みバイト数: ${realmdb.size}")

			// ヘッダーの後に、apiKeyが出てくる。
			// 単純にapiKeyを調べ、そのapiKeyが出てくる一つ前にあるヘッダーの終端をまず探す
			val idxHeaderRef1 = findApiKeyRef(realmdb, apiKey)

			DebugLog.logger.debug(TAG, "idxHeaderRef1: $idxHeaderRef1")
			// Returning false leaves the file on disk and does not set realmDataMigrated.
			if (idxHeaderRef1 == -1) return false
			// offsetバイトに基づいてヘッダーのある位置を見つける
			val idxHeaderRef2 = findRecordIndex(realmdb, idxHeaderRef1)
			// If findRecordIndex found nothing, it returns -1, and findMarkerEnd(-1) scans an
			// empty range and also returns -1, so the single check below covers both lookups.
			val idxRefHeader2 = findMarkerEnd(realmdb, idxHeaderRef2)

			DebugLog.logger.debug(TAG, "idxHeaderRef2: $idxRefHeader2")
			if (idxRefHeader2 == -1) return false

			// ペイロードからagreementTimestamp, userIdを探す

			// 0 - 1 record number
			// 2 - 3 agreementTimestamp
			// 4 - 5 userId
			val idxAgreementHeader = readUShort(realmdb, idxHeaderRef2 + 2).toInt() and 0xFFFF
			val idxUserIdHeader = readUShort(realmdb, idxHeaderRef2 + 4).toInt() and 0xFFFF

			DebugLog.logger.debug(TAG, "idxAgreementHeader: $idxAgreementHeader")
			DebugLog.logger.debug(TAG, "idxUserIdHeader: $idxUserIdHeader")

			var agreementTimestamp = 0L
			var userId = 0L

			// The value sits 8 bytes past the field header, and the field stays 0 when the header
			// check fails.
			if (isTimestampAt(realmdb, idxAgreementHeader)) {
				agreementTimestamp = readLong(realmdb, idxAgreementHeader + 8)
			}

			DebugLog.logger.debug(TAG, "agreementTimestamp: ${agreementTimestamp.toULong()}")

			if (isTimestampAt(realmdb, idxUserIdHeader)) {
				userId = readLong(realmdb, idxUserIdHeader + 8)
			}

			DebugLog.logger.debug(TAG, "userId: ${userId.toULong()}")

			BbSettingsDao.getInstance().updateSettings(
				userId = userId,
				agreementTimestamp = agreementTimestamp,
				realmDataMigrated = true
			)

			// Only a positive timestamp authorizes the user, so the 0 left by a missing field does
			// not.
			if (agreementTimestamp > 0) {
				UserStatusDao.getInstance().updateUserStatus(
					authorized = AuthState.AUTHORIZED
				)
			}

			// 全てのデータを利用した後、ファイルを削除する
			realmFile.delete()
			return true
		}

		/**
		 * offset の下位2バイトが現れる位置のうち、直前のヘッダーのフラグが 0x45 のものを返します
		 */
		private fun findRecordIndex(ba: ByteArray, offset: Int): Int {
			// The offset is matched as its two low bytes in little-endian order, so offset 0x1234
			// matches the pair 0x34 0x12, and any higher bytes are ignored.
			val byte1 = offset.toUByte()
			val byte2 = (offset shr 8).toUByte()

			DebugLog.logger.debug(TAG, "offset:%d byte1:%02x byte2:%02x".format(offset, byte1.toByte(), byte2.toByte()))

			for (i in 0 until ba.size - 2) {
				if (ba[i].toUByte() == byte1 && ba[i + 1].toUByte() == byte2) {
					val idxHeader = findMarkerEnd(ba, i)
					DebugLog.logger.debug(TAG, "idxHeader:" + idxHeader)
					DebugLog.logger.debug(TAG, "flags: %02x".format(ba[idxHeader + 4]))

					// A hit counts only when a four-byte 0x41 run lies before it and the byte four
					// past that run's returned start equals REF_FLAGS. Otherwise the scan moves on
					// to the next occurrence of the pair.
					if (idxHeader != -1 && ba[idxHeader + 4].toInt() == REF_FLAGS) {
						return i
					}
				}
			}

			return -1
		}

		/**
		 * ByteArray, apiKey というバイトを検索、合致する index を返します
		 *
		 * @param ba 検索対象のバイト列
		 * @param offset 開始OFFSET
		 * @param text 検索する文字列
		 *
		 * @return 合致する index
		 */
		private fun indexOfText(ba: ByteArray, offset: Int, text: String): Int {
			DebugLog.logger.debug(TAG, "findText ba:${ba.size} offset:$offset text:${text.length}")
			val blen = text.length
			for (i in offset until ba.size - blen) {
				var found = true
				for (j in 0 until blen) {
					// Each character is compared by its code cut down to one byte, so a character
					// matches its single byte only when its code is below 256.
					if (ba[i + j] != text[j].code.toByte()) {
						found = false
						break
					}
				}

				if (found) {
					return i
				}
			}

			return -1
		}

		/**
		 * apiKey の出現位置から参照先レコードのヘッダー位置を探します
		 */
		private fun findApiKeyRef(ba: ByteArray, apiKey: String): Int {
			var offset = 0
			while(true) {
				val idxApiKey = indexOfText(ba, offset, apiKey)

				// 次の検索は 32 バイト先から
				offset = idxApiKey + 32

				DebugLog.logger.debug(TAG, "idxApiKey: $idxApiKey")
				if (idxApiKey == -1) break

				val idxHeaderApiKey = findMarkerEnd(ba, idxApiKey)
				DebugLog.logger.debug(TAG, "idxHeaderApiKey: $idxHeaderApiKey")
				if (idxHeaderApiKey == -1) continue

				// The position of the apiKey's header is itself looked up as a two-byte reference
				// elsewhere in the file, and the run before that reference is the result. migrate
				// then repeats this lookup one level further.
				val idxRefHeader1 = findRecordIndex(ba, idxHeaderApiKey)
				val idxRefHeader2 = findMarkerEnd(ba, idxRefHeader1)
				DebugLog.logger.debug(TAG, "idxRefHeader: $idxRefHeader2")

				if (idxRefHeader2 != -1) {
					return idxRefHeader2
				}
			}

			return -1
		}

		private fun isTimestampAt(ba: ByteArray, idx: Int): Boolean {
			// Needs 16 bytes from idx: the five header bytes checked here plus the 8-byte value
			// that migrate reads at idx + 8 through idx + 15.
			return ba.size > idx + 15 && // check buf size
					ba[idx] == 0x41.toByte() && // header field
					ba[idx + 1] == 0x41.toByte() && // header field
					ba[idx + 2] == 0x41.toByte() && // header field
					ba[idx + 3] == 0x41.toByte() && // header field
					ba[idx + 4].toInt() == 0x07
		}

		/**
		 * start から後方へ、0x41 が4バイト続く箇所を探し、start - 3 の位置を返します
		 */
		private fun findMarkerEnd(ba: ByteArray, start: Int): Int {
			// Walks backward from start and, for each i, tests the four-byte windows ending at i
			// through i + 3, returning i - 3 on the first match. For example, a run at 100..103
			// reached from start 110 gives 100.
			for (i in start downTo 1) {
				var seen = false
				for (j in 0 until 4) {
					if (ba[i + j] == 0x41.toByte() && ba[i + j - 1] == 0x41.toByte() && ba[i + j - 2] == 0x41.toByte() && ba[i + j - 3] == 0x41.toByte()) {
						seen = true
						break
					}
				}

				if (seen)
					return i - 3
			}

			return -1
		}

		// リトルエンディアンの 8 バイトを読み出す
		@Suppress("SameParameterValue")
		private fun readLong(ba: ByteArray, idx: Int): Long {
			// Too few bytes yield 0, the same value migrate keeps for a missing field.
			if (ba.size <= idx + 7) return 0L

			DebugLog.logger.debug(TAG, "readLong %02x%02x%02x%02x %02x%02x%02x%02x".format(ba[idx + 7], ba[idx + 6], ba[idx + 5], ba[idx + 4], ba[idx + 3], ba[idx + 2], ba[idx + 1], ba[idx]))

			// Bytes are combined least significant first, so 01 00 00 00 00 00 00 00 gives 1.
			val answer = ((ba[idx + 7].toULong() shl 56) and 0xFFFFFFFFFFFFFFuL.inv())  +
					((ba[idx + 6].toULong() shl 48) and 0xFF000000000000uL) +
					((ba[idx + 5].toULong() shl 40) and 0xFF0000000000uL) +
					((ba[idx + 4].toULong() shl 32) and 0xFF00000000uL) +
					((ba[idx + 3].toULong() shl 24) and 0xFF000000uL) +
					((ba[idx + 2].toULong() shl 16) and 0xFF0000uL) +
					((ba[idx + 1].toULong() shl 8) and 0xFF00uL) +
					(ba[idx].toULong() and 0xFFuL)
			return answer.toLong()
		}

		// リトルエンディアンの 2 バイトを読み出す
		private fun readUShort(ba: ByteArray, idx: Int): Short {
			if (ba.size <= idx + 1) return 0.toShort()

			DebugLog.logger.debug(TAG, "readUShort %02x%02x".format(ba[idx + 1], ba[idx]))

			// Bytes 0x34 0x12 give 0x1234. Results from 0x8000 up turn negative as a Short, which
			// migrate masks back.
			val answer = (((ba[idx + 1].toUInt() shl 8) and 0xFF00u) + (ba[idx].toUInt() and 0xFFu))
			return answer.toShort()
		}

		private const val TAG = "RealmUtil"
		private const val REF_FLAGS = 0x45
	}
}
