/*
 * Wraps composable content in a Material 3 dark theme whose colour roles are mapped onto the
 * ColoriApp palette.
 */
package it.dortalin.scomparti

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun temaappfnz(contenuto: @Composable () -> Unit) {
    // Background and surface share sfondoprincipale, and both container levels use the title bar
    // colour. Text on primary and on error is fixed white, and roles not set here keep the
    // darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = ColoriApp.bottoneprimario,
            onPrimary = Color.White,
            secondary = ColoriApp.accentoinfo,
            onSecondary = ColoriApp.areascura,
            background = ColoriApp.sfondoprincipale,
            onBackground = ColoriApp.testolabel,
            surface = ColoriApp.sfondoprincipale,
            onSurface = ColoriApp.testolabel,
            surfaceVariant = ColoriApp.sfondoinput,
            onSurfaceVariant = ColoriApp.testolabel,
            error = ColoriApp.errore,
            onError = Color.White,
            outline = ColoriApp.bordoinput,
            outlineVariant = ColoriApp.separatore,
            surfaceContainer = ColoriApp.titlebar,
            surfaceContainerHigh = ColoriApp.titlebar
        ),
        content = contenuto
    )
}
