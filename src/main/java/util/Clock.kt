/*
 * Reads the wall clock as epoch milliseconds through one object.
 */
package util

object Clock {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
