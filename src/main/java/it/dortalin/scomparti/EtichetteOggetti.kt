/*
 * Fixed Italian captions, each a composable lambda emitting one Text, with RowScope receivers
 * matching the content slot of Material 3 buttons.
 */
package it.dortalin.scomparti

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Has no RowScope receiver, so it fits slots typed as a plain composable, such as a text field
 * label.
 */
val nomeLabel: @Composable () -> Unit = { Text("Nome") }

val eliminaFormaButtonLabel: @Composable RowScope.() -> Unit = { Text("Elimina forma") }

val scattaFotoLabel: @Composable RowScope.() -> Unit = { Text("Scatta foto") }

val dallaGalleriaLabel: @Composable RowScope.() -> Unit = { Text("Dalla galleria") }

val riconosciOggettiLabel: @Composable RowScope.() -> Unit = { Text("Riconosci oggetti") }

val annullaFotoLabel: @Composable RowScope.() -> Unit = { Text("Annulla foto") }

val aggiungiFormaManoLabel: @Composable RowScope.() -> Unit = { Text("Aggiungi forma a mano") }
