package it.dortalin.scomparti

import android.app.Application

/**
 * super runs first, before the global context and crash handler.
 */
class AppScomparti:Application(){
 override fun onCreate(){
  super.onCreate()
  //context globale dell'applicazione
  gloapp=applicationContext
  //il crash handler parte dal context applicazione
  GestoreLog.installacrashhandlerfnz(this)
 }
}
