// Stand-in for Anko's coroutine listener extension (not served by Maven Central): only onClick.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** Sets the click listener; each click runs [handler] in a new coroutine on [context]. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun View.onClick(
    context: CoroutineContext = Dispatchers.Main,
    handler: suspend CoroutineScope.(v: View?) -> Unit
) {
    setOnClickListener { v -> GlobalScope.launch(context) { handler(v) } }
}
