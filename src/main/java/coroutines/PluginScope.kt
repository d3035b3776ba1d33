/*
 * PluginScope is only another name for CoroutineScope. Without a scope, launchWithScope creates a
 * fresh Dispatchers.Main scope for that single launch and doesn't keep it.
 */
package coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

typealias PluginScope = CoroutineScope

/**
 * Launches [block] in [scope], or in a main-thread scope when it is null.
 */
fun launchWithScope(scope: PluginScope?, block: suspend CoroutineScope.() -> Unit) {
    (scope ?: CoroutineScope(Dispatchers.Main)).launch(block = block)
}
