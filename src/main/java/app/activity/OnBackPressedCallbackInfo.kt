/*
 * Gives the callback and owner pair value equality, so two separately created instances with equal
 * callbacks and equal owners compare equal and hash alike.
 */
package app.activity

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.LifecycleOwner
import info.BaseInfo

/**
 * Pairs an [OnBackPressedCallback] with its optional [LifecycleOwner].
 */
internal class OnBackPressedCallbackInfo(private val callback: OnBackPressedCallback, private val owner: LifecycleOwner?) : BaseInfo() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnBackPressedCallbackInfo) return false
        // Both fields are compared with their own equals, and two null owners count as equal.
        if (callback != other.callback) return false
        if (owner != other.owner) return false
        return true
    }

    override fun hashCode(): Int {
        var result = callback.hashCode()
        // A null owner adds 0, so equal instances always get equal hashes under the usual 31
        // multiplier.
        result = 31 * result + (owner?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OnBackPressedCallbackInfo(callback=$callback, owner=$owner)"
    }
}
