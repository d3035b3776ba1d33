/*
 * Wraps an operation's result; Success, holding the value, is its only case here.
 */
package app.common

/** The result of an operation. */
sealed interface Outcome<out T> {
    data class Success<T>(val value: T) : Outcome<T>
}
