/*
 * The controls the screens share: the full-width main button, the single-line code field, the
 * stepper icons, and `act`, which runs one server action at a time behind a working flag and puts
 * the message it returns into a notice.
 */
package com.zenberel.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Icons drawn by the app's own controls. */
object Ic {
    val Minus: ImageVector = Icons.Filled.Remove
    val Plus: ImageVector = Icons.Filled.Add
}

/** The main action of a screen or sheet, full width. */
@Composable
fun BigButton(text: String, onClick: () -> Unit, enabled: Boolean = true, icon: ImageVector? = null) {
    Button(onClick = onClick, Modifier.fillMaxWidth().height(56.dp), enabled = enabled, shape = RoundedCornerShape(18.dp)) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(22.dp))
            Spacer(Modifier.width(10.dp))
        }
        Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A single-line field for a short code; the keyboard's Done calls [onDone]. */
@Composable
fun CodeField(value: String, onValueChange: (String) -> Unit, onDone: () -> Unit) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(),
        label = { Text("Code") }, singleLine = true,
        textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 20.sp),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, autoCorrect = false, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        shape = RoundedCornerShape(16.dp),
    )
}

/**
 * Runs [block] unless an action is already [working]; the message it returns (an error, or an
 * info line) goes into [notice], and null clears it.
 */
fun CoroutineScope.act(working: MutableState<Boolean>, notice: MutableState<String?>, block: suspend () -> String?) {
    if (working.value) return
    working.value = true
    launch {
        try { notice.value = block() } finally { working.value = false }
    }
}
