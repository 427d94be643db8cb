// Stand-in for org.opencv.android.OpenCVLoader, the Android-only loader of OpenCV: it loads the
// native library that the served org.openpnp:opencv jar carries for this machine.
package org.opencv.android

object OpenCVLoader {
    fun initLocal(): Boolean = try {
        nu.pattern.OpenCV.loadLocally()
        true
    } catch (e: Throwable) {
        false
    }
}
