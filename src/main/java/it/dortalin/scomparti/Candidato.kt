package it.dortalin.scomparti

//candidato ricavato da un contorno
class Candidato(
 var tipo:Int,
 var w:Double,
 var h:Double,
 var area:Double,
 var contorno:List<Punto>
)
