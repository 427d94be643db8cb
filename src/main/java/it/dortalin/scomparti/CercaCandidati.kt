/*
 * Suspend wrapper that passes photo and points unchanged to analizzafotooggettifnz.
 */
package it.dortalin.scomparti

import android.graphics.Bitmap

suspend fun cercaCandidati(foto: Bitmap, punti: List<Punto>): List<Candidato>? =
    analizzafotooggettifnz(foto, punti)
