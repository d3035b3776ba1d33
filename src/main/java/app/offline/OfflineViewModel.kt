package app.offline

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.app.App
import com.getcapacitor.Bridge
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import offline.OfflineResourceManager
import offline.DefaultOfflineResourceManager
import offline.OfflineStore

/**
 * Wraps an offline store and a resource manager behind coroutine calls. Each public method
 * launches in viewModelScope, so work is cancelled when the ViewModel is cleared, and results
 * reach callers through onComplete.
 */
class OfflineViewModel(
    private val applicationContext: Context,
    private val offlineResourceManager: OfflineResourceManager
) : ViewModel() {

    /**
     * The store is created on first use by any method, and Kotlin's default lazy synchronizes that
     * creation so only one instance is made.
     */
    private val storeLazy = lazy { createStore() }

    private fun createStore(): OfflineStore {
        return OfflineStore.create(applicationContext)
    }

    private fun getStoreInstance(): OfflineStore {
        return storeLazy.value
    }

	/**
	 * onComplete receives whatever getValue returns, null included, and is skipped if the job is
	 * cancelled first.
	 */
	fun getValueAsync(key: String, onComplete: (Any?) -> Unit): Job = viewModelScope.launch {
        val value = getStoreInstance().getValue(key)

        onComplete(value)
    }

    fun getCountAsync(key: String, onComplete: (Any?) -> Unit): Job = viewModelScope.launch {
        val value = getStoreInstance().getCount(key)

        onComplete(value)
    }

    fun clearAll(): Job = viewModelScope.launch {
        getStoreInstance().clearAll()
    }

    /**
     * With clearResource true, the resource manager's copy is removed before the store entry is
     * deleted, and onComplete gets the delete result.
     */
    fun removeValue(key: String, clearResource: Boolean, onComplete: (Any?) -> Unit): Job
        = viewModelScope.launch {
        if (clearResource) {
            offlineResourceManager.remove(key)
        }

        val value = getStoreInstance().delete(key)
        onComplete(value)
    }

    fun downloadResource(
        key: String,
        value: String,
        overwrite: Boolean,
        download: Boolean,
        secure: Boolean,
        expiry: Long?,
        onComplete: (Any?) -> Unit
    ): Job = viewModelScope.launch {

        // When downloading, the stored value is the one returned by the resource manager
        val resolvedValue = when {
            // Without download, the given value is saved unchanged. With download, the value goes
            // to the resource manager and its result is saved instead.
            !download -> value
            else -> {
                // The application context must be an App instance, or the cast throws inside the
                // coroutine.
                val client = (applicationContext as App).okHttpClient
                offlineResourceManager.download(key, value, overwrite, secure, client)
            }
        }

        onComplete(getStoreInstance().saveResource(key, resolvedValue, overwrite, expiry))
    }

    companion object {
        fun fromBridge(bridge: Bridge): OfflineViewModel {
            // Keeps the activity's application context rather than the activity itself.
            val bridgeActivityContext = bridge.activity.applicationContext
            val resourceManager = DefaultOfflineResourceManager.create(bridge)

            return OfflineViewModel(bridgeActivityContext, resourceManager)
        }
    }
}
