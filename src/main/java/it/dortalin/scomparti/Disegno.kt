/*
 * Groups one drawing's index, title, Riga rows, pareti and pavimento Rett lists and copy count;
 * only pavimento can be changed in place.
 */
package it.dortalin.scomparti

class Disegno(
 var indice:Int,
 var titolo:String,
 var righe:List<Riga>,
 var pareti:List<Rett>,
 var pavimento:MutableList<Rett>,
 var copie:Int
)
