/*
 * Holder pairing a Forma with an unchecked Int count and read-only Opzione list.
 */
package it.dortalin.scomparti

class Voce(var forma: Forma,
           var quantita: Int,
           var opzioni: List<Opzione>)
