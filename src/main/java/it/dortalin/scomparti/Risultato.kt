package it.dortalin.scomparti

/**
 * Stores the given list references as they are; nothing is copied here.
 */
class Risultato(var disegni:List<Disegno>,var avvisi:List<String>)
