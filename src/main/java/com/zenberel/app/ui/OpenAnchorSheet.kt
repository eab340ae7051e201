/*
 * Click callback that sets the shared `anchorSheet` flag to true.
 */
package com.zenberel.app.ui

import androidx.compose.runtime.MutableState

// Open the anchor configuration sheet.
private class OpenAnchorSheet(private val anchorSheet: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { anchorSheet.value = true }
}
