/*
 * The vessel form: a name, an optional MMSI and a button that adds her through onAdd. Used by
 * first-vessel onboarding and by the main screen's "Add a vessel" dialog.
 */
package com.zenberel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun VesselForm(onAdd: suspend (String, String?) -> String?, onDone: () -> Unit = VesselFormNoOp) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val mmsi = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            name.value, { name.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Vessel name") }, singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            shape = RoundedCornerShape(16.dp),
        )
        OutlinedTextField(
            mmsi.value, { mmsi.value = it }, Modifier.fillMaxWidth(),
            label = { Text("MMSI (optional)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(16.dp),
        )
        err.value?.let { Text(it, color = bad, fontWeight = FontWeight.SemiBold) }
        BigButton("Add vessel", {
            busy.value = true
            scope.launch { submitVessel(name, mmsi, err, busy, onAdd, onDone) }
        }, enabled = name.value.isNotBlank() && !busy.value)
    }
}

/*
 * Implements the function type as a singleton, so every caller shares one instance.
 */
/** Default no-op callback for [VesselForm]. */
private object VesselFormNoOp : () -> Unit {
    override fun invoke() {}
}
