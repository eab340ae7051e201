/*
 * Suspending callback that sends one anchor request for a vessel at a fixed latitude and
 * longitude, and returns the request's optional message.
 */
package com.zenberel.app.ui

import com.zenberel.app.data.Repo
import com.zenberel.app.net.Anchor
import com.zenberel.app.net.Vessel

// Arm the anchor at the given point, or reconfigure it there when it is
// already armed. A null result means success and fires onArmedChanged.
private class ArmAnchor(
    private val vessel: Vessel,
    private val anchor: Anchor,
    private val la: Double,
    private val lo: Double,
    private val onArmedChanged: () -> Unit,
) : suspend () -> String? {
    override suspend operator fun invoke(): String? {
        // The action is chosen from the `armed` flag at call time. An armed anchor sends "config"
        // and an unarmed one sends "arm".
        val action = if (anchor.armed) "config" else "arm"
        val result = Repo.anchor(vessel.id, action, la, lo)
        if (result == null) {
            onArmedChanged()
        }
        // A non-null message is returned unchanged for the caller to show. In that case
        // `onArmedChanged` is not called.
        return result
    }
}
