/*
 * Suspends until the pointer is lifted or the gesture is cancelled, then sets the caller's shared
 * flag to false.
 */
package it.dortalin.scomparti

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref

private suspend fun AwaitPointerEventScope.attesarilasciofnz(
    scaduto: Ref.BooleanRef
) {
    waitForUpOrCancellation()
    scaduto.element = false
}
