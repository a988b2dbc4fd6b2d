/*
 * Copies the account fields of a LocalBbSettings object into a ContentValues row keyed by column
 * name, ready to pass to a database insert or update; isRealmDataMigrated is stored under the key
 * realmDataMigrated.
 */
package app.db.values

import android.content.ContentValues
import app.beacon.LocalBbSettings

class AccountValues {
  companion object {
    fun toContentValues(local: LocalBbSettings): ContentValues {
      val values: ContentValues = ContentValues()
      values.put("apiKey", local.apiKey)
      values.put("agreementTimeStamp", local.agreementTimeStamp)
      values.put("userId", local.userId)
      values.put("extra1", local.extra1)
      values.put("extra2", local.extra2)
      values.put("realmDataMigrated", local.isRealmDataMigrated)
      return values
    }
  }
}
