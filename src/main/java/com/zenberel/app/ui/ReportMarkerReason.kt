/*
 * Reports a marker with a reason, and turns a null reply from the repository into a fixed thanks
 * message.
 */
package com.zenberel.app.ui

import com.zenberel.app.data.Repo
import com.zenberel.app.net.MarkerDto

private suspend fun reportMarkerReason(m: MarkerDto, reason: String): String =
    Repo.reportMarker(m.id, reason) ?: "Thanks — we'll take a look."
