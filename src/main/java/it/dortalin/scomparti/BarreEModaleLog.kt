/*
 * Builds the app's title bar, its bottom bar and the dialog that decides what happens to the debug
 * log file. The bottom bar fires its callback after a long press, and gestiscipressionelogfnz
 * turns such a press into a small state machine: the first press turns logging on, and a later
 * press with a log file present opens the dialog. The Compose state globals glologattivo,
 * glomostramodallog and gloferma connect these pieces, so the bars and the dialog recompose
 * whenever they change. Each dialog action (saving to a folder through the Storage Access
 * Framework, or sharing) finishes in terminalogfnz, which records the outcome and turns logging
 * off only if the user chose Ferma and the action succeeded.
 */
package it.dortalin.scomparti

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Project name shown in the title bar once nomeappepuratofnz has filtered it.
 */
var glonomeprogetto   = "LumoScomparti"

// Durata della pressione lunga sul piede che apre la gestione del log (ms).
var glotempopressionelog = 5_000L

// URL del sito del progetto, aperto cliccando sul logo in intestazione.
var glourlsito = "https://www.lumo.example"

/**
 * In-memory copy of the persisted log flag; every place that changes it also calls
 * GestoreLog.impostalogattivofnz, so the two stay in step.
 */
var glologattivo by mutableStateOf(false)
/**
 * Read by modallogfnz, which draws the dialog only while this is true.
 */
var glomostramodallog by mutableStateOf(false)
/**
 * The Continua/Ferma choice. gestiscipressionelogfnz resets it to false each time the dialog
 * opens, and terminalogfnz reads it after an action.
 */
var gloferma by mutableStateOf(false)
var glomostramanuale by mutableStateOf(false)

// Toglie dal nome dell'app il prefisso del progetto, senza distinguere maiuscole.
fun nomeappepuratofnz(nome: String): String {
    // Every match is removed wherever it appears and in any letter case, not only a leading one.
    return Regex("lumo", RegexOption.IGNORE_CASE).replace(nome, "")
}

fun apriilsitofnz(c: Context) {
    // If no activity can handle the URL, startActivity throws; the error is logged as WARN instead
    // of crashing the app.
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(glourlsito))
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        c.startActivity(intent)
    } catch (e: Exception) {
        logfnz("intestazione", "apri sito", "WARN", e.toString())
    }
}

/**
 * Title bar with the name on the left, a clickable logo in the middle and a help button on the
 * right.
 */
@Composable
fun intestazionefnz(onAiuto: () -> Unit) {
    val context = LocalContext.current
    val logo = painterResource(R.drawable.logo_dortalin)
    // Rapporto larghezza/altezza del logo, per mantenerne le proporzioni.
    val rapporto = if (logo.intrinsicSize.height > 0f && logo.intrinsicSize.width > 0f)
        logo.intrinsicSize.width / logo.intrinsicSize.height else 1f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColoriApp.titlebar)
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both side boxes use weight 1, so they get equal widths and the logo stays centred
        // whatever the length of the name.
        Box(modifier = Modifier.weight(1f)) {
            Text(
                text = nomeappepuratofnz(glonomeprogetto),
                color = ColoriApp.accentoinfo,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.sp,
                maxLines = 1
            )
        }
        Image(
            painter = logo,
            contentDescription = "Logo Lumo",
            modifier = Modifier
                .height(34.dp)
                .width((rapporto * 34f).dp)
                .clickable { apriilsitofnz(context) },
            contentScale = ContentScale.Fit
        )
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // A 44dp square clipped with a 22dp radius is a circle, so the ripple from clickable
            // stays round.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .clickable { onAiuto() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "?",
                    color = ColoriApp.accentoinfo,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Bottom bar that shows the credits and calls onPressioneLunga after a long press.
 */
@Composable
fun piedefnz(onPressioneLunga: () -> Unit) {
    // pointerInput is keyed on Unit, so its gesture coroutine is never restarted; reading the
    // lambda through this state makes a press call the latest callback and not the one captured in
    // the first composition.
    val azione by rememberUpdatedState(onPressioneLunga)
    // The warning-coloured border shows at a glance when logging is on.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColoriApp.titlebar)
            .border(1.dp, if (glologattivo) ColoriApp.warning else Color.Transparent)
            .pointerInput(Unit) {
                // Pressione tenuta per glotempopressionelog ms: esegue l'azione.
                awaitEachGesture {
                    awaitFirstDown()
                    // The block returns true if the pointer is lifted or the gesture is cancelled
                    // before the timeout, and null if the time runs out. The action therefore
                    // fires while the finger is still down, when the time is reached.
                    val rilasciato = withTimeoutOrNull(glotempopressionelog) {
                        waitForUpOrCancellation()
                        true
                    }
                    // A cancelled gesture also returns true, so it never triggers the action.
                    if (rilasciato == null) azione()
                }
            }
            .navigationBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Analyst: Lumo | Dev: Claude AI | v$gloversione | CC BY 4.0 - lumo.example",
            color = ColoriApp.nota,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

// Prima pressione: attiva il log. Con log attivo e file presente: apre il dialog di salvataggio.
fun gestiscipressionelogfnz(c: Context) {
    // First press: logging is enabled and the activation is written as the first entry.
    if (!glologattivo) {
        glologattivo = true
        GestoreLog.impostalogattivofnz(c, true)
        GestoreLog.scrivilogfnz(c, "log", "attiva log debug", "OK", "")
        return
    }
    // Logging is on but no file exists yet, so this press turns logging back off without opening
    // the dialog.
    if (!GestoreLog.fileesistefnz(c)) {
        glologattivo = false
        GestoreLog.impostalogattivofnz(c, false)
        return
    }
    // Each opening starts from Continua, whatever was chosen last time.
    gloferma = false
    glomostramodallog = true
}

/**
 * Writes the result of the action to the log and, only when the user chose Ferma and the action
 * succeeded, disables logging.
 */
fun terminalogfnz(c: Context, esito: Boolean, azione: String) {
    GestoreLog.scrivilogfnz(c, "log", azione, if (esito) "OK" else "ERRORE", "")
    // A failed action leaves logging on even with Ferma, so the user can try again.
    if (gloferma && esito) {
        glologattivo = false
        GestoreLog.impostalogattivofnz(c, false)
    }
}

fun salvalogfnz(c: Context, cartella: Uri) {
    val salvato = GestoreLog.salvainsaffnz(c, cartella)
    // The local file is deleted only after a successful save, so a failed save loses nothing.
    if (salvato) {
        GestoreLog.eliminafnz(c)
    }
    Toast.makeText(
        c,
        if (salvato) "Log salvato nella cartella scelta." else "Salvataggio del log non riuscito.",
        Toast.LENGTH_LONG
    ).show()
    terminalogfnz(c, salvato, "salva log su cartella")
}

/**
 * Full-width coloured button. The bottom padding comes before clip and background so it acts as
 * outer spacing, while the vertical padding after clickable enlarges the tappable area.
 */
@Composable
private fun pulsantepienofnz(testo: String, colore: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colore)
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = testo,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Toggle button whose fill, border and text colour depend on attivo.
 */
@Composable
private fun sceltatogglefnz(testo: String, attivo: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (attivo) ColoriApp.sfondoinput else Color.Transparent)
            .border(
                2.dp,
                if (attivo) ColoriApp.accentoinfo else ColoriApp.bordoinput,
                RoundedCornerShape(8.dp)
            )
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = testo,
            color = if (attivo) ColoriApp.accentoinfo else ColoriApp.testolabel,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun modallogfnz() {
    val context = LocalContext.current
    // Registered before the early return, because the picker result arrives after the Save button
    // has already hidden the dialog. If it were registered after the return, the launcher would
    // leave the composition together with the dialog. A null uri means the picker was cancelled,
    // and nothing changes.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            try {
                // A persistable grant lets the remembered folder be used in later sessions. If the
                // grant fails, the save is still attempted with the current access.
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (e: Exception) {
                logfnz("log", "permesso persistente cartella", "WARN", e.toString())
            }
            // Remembers the folder so percorsosalvataggiovalidofnz can return it next time and the
            // picker is skipped.
            GestoreLog.impostapercorsosalvataggiofnz(context, uri.toString())
            salvalogfnz(context, uri)
        }
    }
    if (!glomostramodallog) return

    // Computed once per opening: the early return removes this state while the dialog is hidden,
    // so reopening reads it again.
    val danneggiato = remember { GestoreLog.contenutodanneggiatofnz(context) }

    // Clicks outside the dialog are ignored; only Back or Annulla close it without an action.
    Dialog(
        onDismissRequest = { glomostramodallog = false },
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false)
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(ColoriApp.titlebar)
                .border(2.dp, ColoriApp.separatore, RoundedCornerShape(10.dp))
                .padding(20.dp)
        ) {
            Text(
                text = "Salvataggio log",
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                color = ColoriApp.testoinput,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                text = "File di log presente. Cosa vuoi fare?",
                modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                color = ColoriApp.nota,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            if (danneggiato) {
                Text(
                    text = "Attenzione: il log risulta danneggiato (probabile chiusura brusca dell'app). Verra' salvato il contenuto recuperabile.",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                    color = ColoriApp.warning,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Both toggles are driven by gloferma, so exactly one of them is shown as active.
                sceltatogglefnz("Continua", !gloferma, Modifier.weight(1f)) { gloferma = false }
                sceltatogglefnz("Ferma", gloferma, Modifier.weight(1f)) { gloferma = true }
            }
            Text(
                text = if (gloferma) "Il log verra' disattivato dopo l'azione scelta."
                else "Il log resta attivo: il file riparte da zero al prossimo evento.",
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                color = ColoriApp.nota,
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
            pulsantepienofnz("Salva su cartella...", ColoriApp.bottoneprimario) {
                glomostramodallog = false
                // If a stored folder is still valid, the log is saved there directly; otherwise
                // the folder picker opens with no starting location.
                val cartella = GestoreLog.percorsosalvataggiovalidofnz(context)
                if (cartella != null) {
                    salvalogfnz(context, cartella)
                } else {
                    launcher.launch(null)
                }
            }
            pulsantepienofnz("Condividi", ColoriApp.accentoinfo) {
                glomostramodallog = false
                // The result of condividifnz becomes the outcome that decides whether Ferma
                // switches logging off.
                terminalogfnz(context, GestoreLog.condividifnz(context), "condividi log")
            }
            // Closes the dialog and leaves the file and the logging state unchanged.
            pulsantepienofnz("Annulla", ColoriApp.bottoneneutro) {
                glomostramodallog = false
            }
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "Analyst: Lumo \u00b7 Dev: Claude AI \u00b7 CC BY 4.0 - lumo.example",
                modifier = Modifier.fillMaxWidth(),
                color = ColoriApp.nota,
                fontSize = 10.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
