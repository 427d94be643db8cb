/*
 * Suspend wrapper that passes the context and Uri straight to caricabitmapfnz.
 */
package it.dortalin.scomparti

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

suspend fun caricaBitmap(ctx: Context, uri: Uri): Bitmap? = caricabitmapfnz(ctx, uri)
