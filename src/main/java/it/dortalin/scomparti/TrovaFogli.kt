/*
 * Suspend wrapper returning trovafogliofnz's point list, or null, unchanged.
 */
package it.dortalin.scomparti

import android.graphics.Bitmap

suspend fun trovaFogli(bmp: Bitmap): List<Punto>? = trovafogliofnz(bmp)
