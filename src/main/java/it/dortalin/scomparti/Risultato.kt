/*
 * Groups two mutable lists, Disegno objects and strings, that callers can keep appending to.
 */
package it.dortalin.scomparti

class Risultato(var disegni:MutableList<Disegno>,var avvisi:MutableList<String>)
