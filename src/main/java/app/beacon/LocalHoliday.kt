package app.beacon

/**
 * 祝日情報.
 *
 * @property date 祝日の日付
 */
data class LocalHoliday(val date: String = "")
