/*
 * Packs shapes into a rectangular space as grids of copies placed on shelves. opzionifnz lists
 * candidate grid sizes for a shape, voceperfnz bundles them into a Voce, and impacchettafnz tries
 * option choices and orderings, passing each to scaffalefnz until one fits. Option lists are
 * sorted smallest area first, so index 0 is the preferred option.
 */
package it.dortalin.scomparti

import kotlin.math.abs
import kotlin.random.Random

fun opzionifnz(f: Forma, n: Int, p: Parametri): List<Opzione> {
    val cand=ArrayList<Opzione>()
    val gap=p.gioco; val wall= p.spessoreparete

    val orientazioni=
        if(f.tipo==glotipocerchio||abs(f.larghezza-f.altezza)<p.epsilon)1 else 2
    for(rot in 0 until orientazioni){
        val wi = if (rot == 0) f.larghezza else f.altezza
        val he = if (rot == 0) f.altezza else f.larghezza
        for(cols in 1..n){
            val rows=(n+cols-1)/cols
            // Skips grids whose last column would be empty: for n=5, cols=4 gives rows=2, but 3
            // columns of 2 already hold 6, so it is dropped.
            if(cols>1 && (cols-1)*rows>=n) continue
            val lunghezza: Double; val altezza: Double
            if(f.pareteinterna){
                // Each cell keeps its own gap on both sides, with walls between cells.
                lunghezza = cols*(wi+2*gap)+(cols-1)*wall
                altezza=rows*(he+2*gap)+(rows-1)*wall
            } else {
                // No inner walls: only gaps between and around the items.
                lunghezza=(cols+1)*gap+cols*wi
                altezza=rows*he+(rows+1)*gap
            }
            cand.add(Opzione(lunghezza,altezza,cols,rows,rot==1,wi,he))
        }
    }
    // Sorts by smallest area, then by closest to square. The loop then drops any option whose size
    // matches an earlier one within epsilon.
    cand.sortWith(compareBy({it.l*it.a},{abs(it.l-it.a)}))
    val out=ArrayList<Opzione>()
    outer@for(c in cand){
        for(e in out){if(abs(e.l-c.l)<p.epsilon&&abs(e.a-c.a)<p.epsilon)continue@outer}
        out.add(c)
    }
    return out
}

fun costofnz(f:Forma,p:Parametri):Double{
    val op=opzionifnz(f, 1,p)
    return if(op.isEmpty()) 0.0 else op[0].l*op[0].a
}
fun voceperfnz(f:Forma,n:Int,p:Parametri)= Voce(f,n, opzionifnz(f,n,p))

fun impacchettafnz(voci:List<Voce>,spazio: Spazio, p: Parametri):List<Riga>?{
    if(voci.isEmpty()) return ArrayList()
    // Adds up each item's smallest area; if even that exceeds the space, no attempt can succeed.
    var area=0.0; for(v in voci) area+=v.opzioni[0].l*v.opzioni[0].a
    if(area>spazio.larghezza*spazio.altezza) return null
    val rng= Random(p.semecasuale)
    repeat(p.tentativi){t->
        val scelte=IntArray(voci.size){i->
            val l=minOf(voci[i].opzioni.size,p.opzionimassime)
            // The first two attempts use every item's preferred option. Later attempts keep it
            // with chance one in three, otherwise they pick any of the first l options.
            if(t<2||rng.nextInt(3)==0) 0 else rng.nextInt(l)
        }
        val k=DoubleArray(voci.size){i->
            val o=voci[i].opzioni[scelte[i]]
            // Attempt 0 orders by height, attempt 1 by area, and later attempts by height times a
            // random factor in [0.75, 1.25).
            when(t){0->o.a;1->o.l*o.a;else->o.a*(0.75+0.5*rng.nextDouble())}
        }
        val ord=voci.indices.sortedByDescending{k[it]}
        scaffalefnz(voci,scelte,ord,spazio,p)?.let{return it}
    }
    return null
}

fun scaffalefnz(voci:List<Voce>,scelte:IntArray,ordine:List<Int>,spazio: Spazio, p: Parametri):List<Riga>?{
    val w= p.spessoreparete; val eps= p.epsilon
    val daPiazzare=ordine.toMutableList()
    val scaffali=ArrayList<Riga>()
    var cursoreY=0.0
    while (daPiazzare.isNotEmpty()){
        // The first pending item sets the shelf height, with a wall below and above it. cursoreY
        // advances by height plus one wall, so neighbouring shelves share a wall.
        val hRigaNetta=voci[daPiazzare[0]].opzioni[scelte[daPiazzare[0]]].a
        val y=cursoreY+w
        val ySup=y+hRigaNetta+w
        if(ySup>spazio.altezza+eps) return null
        val libero=spazio.intervalloliberofnz(cursoreY,ySup)?:return null
        val xStart=libero.first; val xEnd=libero.second
        val riga=Riga(cursoreY,hRigaNetta,xStart,xEnd,ArrayList())
        var cursoreX=w
        var indice=0
        while (indice<daPiazzare.size){
            val vi=daPiazzare[indice]
            val voce=voci[vi]
            val o=voce.opzioni[scelte[vi]]
            if(o.a<=hRigaNetta+eps){
                val x=xStart+cursoreX
                if(x+o.l+w<=xEnd+eps){
                    riga.celle.add(Cella(
                        voce.forma.id, voce.forma.nome, voce.forma.tipo,voce.quantita,o.colonne, o.righe,
                        o.rotazione, voce.forma.pareteinterna, x, y, o.l, o.a, o.ow, o.oh,voce.forma.contorno))
                    cursoreX+=o.l+w
                    daPiazzare.removeAt(indice)
                    continue
                }
            }
            indice++
        }
        // The first item always fits the height, so an empty shelf means it is too wide for the
        // free interval.
        if(riga.celle.isEmpty()) return null
        scaffali.add(riga)
        cursoreY+=hRigaNetta+w
    }
    if(cursoreY+w>spazio.altezza+eps) return null
    return scaffali
}
