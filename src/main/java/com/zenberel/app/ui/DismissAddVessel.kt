/*
 * Click handler that closes the add-vessel flag by setting it false.
 */
package com.zenberel.app.ui

private class DismissAddVessel(
    private val addVesselState: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { addVesselState.value = false }
}
