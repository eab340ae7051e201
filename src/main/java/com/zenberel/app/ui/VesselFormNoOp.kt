/*
 * Implements the function type as a singleton, so every caller shares one instance.
 */
package com.zenberel.app.ui

/** Default no-op callback for [VesselForm]. */
private object VesselFormNoOp : () -> Unit {
    override fun invoke() {}
}
