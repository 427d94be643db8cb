/*
 * Pairs a Forma with a count n; both fields can be reassigned.
 */
package it.dortalin.scomparti

class Conteggio(var forma:Forma,var n:Int)
