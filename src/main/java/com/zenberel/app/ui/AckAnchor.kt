/*
 * Suspending callback that sends the "ack" action for one vessel's id and returns Repo's optional
 * message unchanged.
 */
package com.zenberel.app.ui

import com.zenberel.app.data.Repo
import com.zenberel.app.net.Vessel

// Acknowledge the anchor alarm.
private class AckAnchor(private val vessel: Vessel) : suspend () -> String? {
    override suspend operator fun invoke(): String? =
        Repo.anchor(vessel.id, "ack")
}
