package beacon

/**
 * The status integer encodes authorization: 0 for not authorized, 1 for authorized.
 */
enum class AuthState(val status: Int) {
    NOT_AUTHORIZED(status = 0),
    AUTHORIZED(status = 1);

    /** The callers read the backing value as value. */
    val value get() = status
}
