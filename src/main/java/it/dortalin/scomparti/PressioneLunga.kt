package it.dortalin.scomparti

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Runs azione when the pointer stays down longer than glotempopressionelog, then waits for release.
private suspend fun AwaitPointerEventScope.pressionelungafnz(
    azione: State<() -> Unit>
) {
    // requireUnconsumed = false lets a press start even if another handler already consumed the
    // down event.
    awaitFirstDown(requireUnconsumed = false)
    // Starts true so it stays true when the timeout cancels the block before release.
    var scaduto = true
    withTimeoutOrNull(glotempopressionelog) {
        waitForUpOrCancellation()
        scaduto = false
    }
    if (scaduto) {
        azione.value()
        // Waiting for release keeps the action to one firing per press.
        waitForUpOrCancellation()
    }
}
