/*
 * Because onAdd is suspended on, every state write happens after it returns. The busy flag is
 * cleared whether or not an error came back.
 */
package com.zenberel.app.ui

import androidx.compose.runtime.MutableState

/**
 * Submit step of the vessel form: hands the trimmed name and the MMSI (null when empty) to [onAdd],
 * stores the returned error, clears the busy flag and calls [onDone] when there was no error.
 */
internal suspend fun submitVessel(
    name: MutableState<String>,
    mmsi: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    onAdd: suspend (String, String?) -> String?,
    onDone: () -> Unit,
) {
    // ifEmpty maps only "" to null, so an MMSI of spaces, such as "  ", is passed through
    // untrimmed.
    err.value = onAdd(name.value.trim(), mmsi.value.ifEmpty { null })
    busy.value = false
    if (err.value == null) onDone()
}
