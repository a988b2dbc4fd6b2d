/*
 * Pairs an access token with its refresh token as one value.
 */
package auth.model

data class AuthEntity(val accessToken: String, val refreshToken: String)
