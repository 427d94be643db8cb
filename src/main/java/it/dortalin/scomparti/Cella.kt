/*
 * Plain mutable holder for one cell: shape id, name, type, quantity, column and row grid, rotation
 * and inner-wall flags, position, sizes and outline points.
 */
package it.dortalin.scomparti

class Cella(
  var formaid:Int,
  var nome:String,
  var tipo:Int,
  var quantita:Int,
  var colonne:Int,
  var righe:Int,
  var rotazione:Boolean,
  var pareteinterna:Boolean,
  var x:Double,
  var y:Double,
  var l:Double,
  var a:Double,
  var ow:Double,
  var oh:Double,
  var contorno:List<Punto>
)
