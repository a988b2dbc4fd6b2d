package app.suppression

import app.util.exception.ExceptionHelper

/**
 * 例外抑制戦略
 */
open class SuppressingStrategy : ExceptionHelper() {

    /**
     * apiLevelが [version] 以上かどうか判定する
     *
     * @param version api level
     * @return [version] 以上、または apiLevel が取得できなければ true
     */
    private fun sdkIsNullOrAtLeast(version: Int) = VersionHolder.SDK_INT.let { it == null || it >= version }

    /**
     * 例外抑制を実施します
     *
     * @param cause ベースとなる例外
     * @param exception 抑制される例外
     */
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Returns true when SDK_INT could not be read, so off Android the platform addSuppressed
        // is always used.
        when (sdkIsNullOrAtLeast(19)) {
            true -> cause.addSuppressed(exception)
            else -> super.addSuppressed(cause, exception)
        }
    }

    /**
     * Read by reflection so the class also loads where android.os.Build is absent; a missing or
     * non-positive value becomes null.
     */
    private object VersionHolder {
        @JvmField
        val SDK_INT: Int? = (runCatching {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null)
        }.getOrNull() as? Int)?.takeIf { it > 0 }
    }

}
