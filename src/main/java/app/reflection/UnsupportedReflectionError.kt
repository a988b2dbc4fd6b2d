/*
 * Signals an unsupported reflection request; because it extends Error, catch blocks written for
 * Exception do not intercept it.
 */
package app.reflection

internal class UnsupportedReflectionError(message: String) : Error(message)
