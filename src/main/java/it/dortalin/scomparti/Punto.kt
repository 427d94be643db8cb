package it.dortalin.scomparti

//un punto del piano: pixel nelle foto, millimetri nei disegni
data class Punto(var x: Double, var y: Double)
