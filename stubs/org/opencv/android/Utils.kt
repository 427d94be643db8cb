// Stand-in for org.opencv.android.Utils, the Android-only part of OpenCV's Java API that the
// served org.openpnp:opencv jar lacks: Bitmap <-> Mat as RGBA, 8 bits a channel.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val pixel = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixel, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val dati = ByteArray(pixel.size * 4)
        for (i in pixel.indices) {
            val c = pixel[i]
            dati[i * 4] = (c shr 16).toByte()
            dati[i * 4 + 1] = (c shr 8).toByte()
            dati[i * 4 + 2] = c.toByte()
            dati[i * 4 + 3] = (c ushr 24).toByte()
        }
        mat.create(bmp.height, bmp.width, CvType.CV_8UC4)
        mat.put(0, 0, dati)
    }

    /**
     * OpenCV's own matToBitmap also converts one- and three-channel Mats; this stub always reads
     * four-channel RGBA.
     */
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        val dati = ByteArray(bmp.width * bmp.height * 4)
        mat.get(0, 0, dati)
        val pixel = IntArray(bmp.width * bmp.height)
        for (i in pixel.indices) {
            val b = { k: Int -> dati[i * 4 + k].toInt() and 0xFF }
            pixel[i] = (b(3) shl 24) or (b(0) shl 16) or (b(1) shl 8) or b(2)
        }
        bmp.setPixels(pixel, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    }
}
