/*
 * Top-level composable lambdas that wire the screen functions together.
 */
package it.dortalin.scomparti

import androidx.compose.runtime.Composable

val principaleLambda: @Composable () -> Unit = { principalefnz() }

val temaLambda: @Composable () -> Unit = { temaappfnz(principaleLambda) }

/**
 * The callback passed in only sets glomostramanuale to true.
 */
val intestazioneLambda: @Composable () -> Unit = {
    intestazionefnz({ glomostramanuale = true })
}
