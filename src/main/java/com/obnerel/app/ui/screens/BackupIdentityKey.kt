/*
 * Shows a key as white monospaced text inside 16 dp of padding. It draws no background of its own,
 * so the settings key dialog places it on a dark surface.
 */
package com.obnerel.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable
internal fun BackupIdentityKey(generatedKey: String) {
    Text(
        generatedKey,
        color = Color.White,
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(16.dp),
    )
}
