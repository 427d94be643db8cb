package it.dortalin.scomparti

//una forma
data class Forma(
 var id:Int=0,
 var nome:String="",
 var tipo:Int=0,
 var larghezza:Double=0.0,
 var altezza:Double=0.0,
 var contorno:List<Punto> = emptyList(),
 var trovati:Int=0,
 var minimo:Int=0,
 var fisso:Int=0,
 var untipoperpiano:Boolean=false,
 var pareteinterna:Boolean=false
)
