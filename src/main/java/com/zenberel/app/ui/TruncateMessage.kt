/*
 * Text-change handler that keeps at most 200 characters, so a 250-character input stores only its
 * first 200.
 */
package com.zenberel.app.ui

private class TruncateMessage(
    private val msgState: androidx.compose.runtime.MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) { msgState.value = it.take(200) }
}
