/*
 * Opens the picker by setting its flag true, and nothing here closes it.
 */
package com.zenberel.app.ui

private class OpenPicker(
    private val pickerState: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { pickerState.value = true }
}
