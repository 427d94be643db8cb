/*
 * Button captions as RowScope composable lambdas, one Text each, fitting the content slot of
 * Material 3 buttons.
 */
package it.dortalin.scomparti

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same text as scattaFotoLabel in EtichetteOggetti.kt, but a separate value, so editing one
 * caption leaves the other unchanged; dallaGalleria and annullaFoto below repeat that pattern.
 */
val scattaFotoButtonLabel: @Composable RowScope.() -> Unit = { Text("Scatta foto") }

val dallaGalleriaOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Dalla galleria") }

val senzaFotoLabel: @Composable RowScope.() -> Unit = { Text("Senza foto") }

val raddrizzaLabel: @Composable RowScope.() -> Unit = { Text("Raddrizza") }

val annullaFotoOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Annulla foto") }

val annullaUltimoPuntoLabel: @Composable RowScope.() -> Unit = { Text("Annulla ultimo punto") }

val cancellaBordoLabel: @Composable RowScope.() -> Unit = { Text("Cancella bordo") }
