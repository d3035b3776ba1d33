/*
 * Casts a value to a class chosen at runtime, throwing ClassCastException with the requested
 * qualified name.
 */
package app.cast

import kotlin.reflect.KClass

object CastUtils {
    @JvmStatic
    fun <T> castOrThrow(type: KClass<T>, value: Any?): T where T : Any {
        // isInstance is false for null, so null always throws.
        if (!type.isInstance(value)) {
            val requestedName = type.qualifiedName
            throw ClassCastException("Value cannot be cast to $requestedName")
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}
