/*
 * Global log settings, plus a helper that forwards entries to GestoreLog using gloapp.
 */
package it.dortalin.scomparti

import android.content.Context

var gloapp: Context? = null
var glomassimovocilog = 500
var glonomefilelog = "log_scomparti.json"
var glonomefilelogdanneggiato = "log_scomparti_danneggiato.json"
var glonomepreferenze = "cfg_scomparti"

fun logfnz(dove: String, azione: String, esito: String, dettaglio: String) {
    // Entries are silently dropped while gloapp is null.
    GestoreLog.scrivilogfnz(gloapp ?: return, dove, azione, esito, dettaglio)
}
