/*
 * Click handler that confirms an anchor event for the vessel by its key, then stores that key in
 * `okKey`.
 */
package com.zenberel.app.ui

import androidx.compose.runtime.MutableState
import com.zenberel.app.data.Repo
import com.zenberel.app.net.Vessel

private class ConfirmAnchorAction(
    private val anchorKey: String?,
    private val vessel: Vessel,
    private val okKey: MutableState<String>,
) : () -> Unit {
    /**
     * A null key does nothing. The confirm call is made before `okKey` is set, and the trailing
     * `.let { }` turns the result into `Unit` to match `() -> Unit`.
     */
    override operator fun invoke() = anchorKey?.let {
        Repo.confirmAnchor(vessel.id, it)
        okKey.value = it
    }.let { }
}
