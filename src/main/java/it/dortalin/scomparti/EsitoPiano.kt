/*
 * Bundles a plan outcome: editable Conteggio list, Riga rows, and a list of Forma held in
 * rimandate.
 */
package it.dortalin.scomparti

class EsitoPiano(var conteggi:MutableList<Conteggio>,var righe:List<Riga>,var rimandate:List<Forma>)
