/*
 * Three button captions as RowScope composable lambdas, each emitting only fixed text with no
 * state, usable directly as Material 3 button content.
 */
package it.dortalin.scomparti

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val calcolaLabel: @Composable RowScope.() -> Unit = { Text("Calcola") }

val esportaDxfLabel: @Composable RowScope.() -> Unit = { Text("Esporta DXF (Fusion 360)") }

val esportaStlLabel: @Composable RowScope.() -> Unit = { Text("Esporta STL (stampa)") }
