/*
 * Two button captions, typed as RowScope lambdas so they fit Material 3 button content.
 */
package it.dortalin.scomparti

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val eliminaPianoLabel: @Composable RowScope.() -> Unit = { Text("Elimina piano") }

val aggiungiPianoLabel: @Composable RowScope.() -> Unit = { Text("Aggiungi piano") }
