/*
 * Builds a binary STL mesh from the drawing. stlfnz sizes one little-endian buffer and writes the
 * 80-byte header and the triangle count. It then turns every wall and floor rectangle into an
 * axis-aligned box through scatolastlfnz, which emits twelve triangles via triangolostlfnz. Y is
 * mirrored against spazio.altezza.
 */
package it.dortalin.scomparti

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlin.math.sqrt

// ---- STL: un triangolo (normale + 3 vertici, con 2 byte finali di attributi) ----
fun triangolostlfnz(bb: ByteBuffer, a: DoubleArray, b: DoubleArray, c: DoubleArray) {
    // The normal is the cross product of (b−a) and (c−a), so its direction follows the vertex
    // order a, b, c by the right-hand rule.
    val ux = b[0] - a[0]; val uy = b[1] - a[1]; val uz = b[2] - a[2]
    val vx = c[0] - a[0]; val vy = c[1] - a[1]; val vz = c[2] - a[2]
    var nx = uy * vz - uz * vy
    var ny = uz * vx - ux * vz
    var nz = ux * vy - uy * vx
    val len = sqrt(nx * nx + ny * ny + nz * nz)
    // A degenerate triangle (collinear or repeated points) gives len 0, and its zero normal is
    // written as is instead of dividing by zero.
    if (len > 0) { nx /= len; ny /= len; nz /= len }
    bb.putFloat(nx.toFloat()).putFloat(ny.toFloat()).putFloat(nz.toFloat())
    for (p in listOf(a, b, c)) bb.putFloat(p[0].toFloat()).putFloat(p[1].toFloat()).putFloat(p[2].toFloat())
    // Twelve floats (48 bytes) plus this 2-byte attribute make 50 bytes per triangle.
    bb.putShort(0)
}

private fun punto(x: Double, y: Double, z: Double) = doubleArrayOf(x, y, z)

// ---- STL: una scatola in coordinate di mondo (già con asse z verso l'alto) ----
fun scatolastlfnz(bb: ByteBuffer,
                  x0: Double, y0: Double, z0: Double,
                  x1: Double, y1: Double, z1: Double) {
    // Digits give the corner in x, y, z order, with 0 for the first and 1 for the second
    // coordinate; for example, p101 is (x1, y0, z1).
    val p000 = punto(x0, y0, z0); val p100 = punto(x1, y0, z0)
    val p010 = punto(x0, y1, z0); val p110 = punto(x1, y1, z0)
    val p001 = punto(x0, y0, z1); val p101 = punto(x1, y0, z1)
    val p011 = punto(x0, y1, z1); val p111 = punto(x1, y1, z1)
    // sopra e sotto
    triangolostlfnz(bb, p001, p101, p111); triangolostlfnz(bb, p001, p111, p011)
    // Bottom triangles use the reverse winding of the top ones so their normal points down: for a
    // unit box, p000, p110, p100 gives u=(1,1,0), v=(1,0,0), n=(0,0,−1).
    triangolostlfnz(bb, p000, p110, p100); triangolostlfnz(bb, p000, p010, p110)
    // lati
    triangolostlfnz(bb, p000, p100, p101); triangolostlfnz(bb, p000, p101, p001)
    triangolostlfnz(bb, p010, p111, p110); triangolostlfnz(bb, p010, p011, p111)
    triangolostlfnz(bb, p000, p001, p011); triangolostlfnz(bb, p000, p011, p010)
    triangolostlfnz(bb, p100, p111, p101); triangolostlfnz(bb, p100, p110, p111)
}

// ---- STL: modello completo (pareti e pavimento) ----
fun stlfnz(d: Disegno, spazio: Spazio, altezzapareti: Double, spessorefondo: Double): ByteArray {
    val h = spazio.altezza
    val n = d.pareti.size + d.pavimento.size
    // The 84 bytes are the 80-byte header plus the 4-byte count, and 600 is 12 triangles × 50
    // bytes per rectangle; two rectangles need 1284 bytes, filled exactly.
    val bb = ByteBuffer.allocate(84 + n * 600).order(ByteOrder.LITTLE_ENDIAN)
    val head = "DortaLinScomparti - scomparti.example - CC BY 4.0".toByteArray(Charsets.US_ASCII)
    // Text past 80 bytes is cut. Shorter text leaves zeros from allocation, and position(80) skips
    // to the count.
    bb.put(head, 0, min(head.size, 80))
    bb.position(80)
    // This count must equal the triangles written below; each rectangle in both loops emits
    // exactly 12.
    bb.putInt(n * 12)
    val zLato = spessorefondo + altezzapareti
    for (rr in d.pareti) {
        val x0 = rr.x
        // Example: with height 100, a rectangle with y=10 and a=5 spans y 85 to 90.
        val y0 = h - (rr.y + rr.a)
        // Walls start at z 0 and reach floor thickness plus wall height, so they overlap the floor
        // slab.
        scatolastlfnz(bb, x0, y0, 0.0, x0 + rr.l, h - rr.y, zLato)
    }
    for (rr in d.pavimento) {
        val x0 = rr.x
        val y0 = h - (rr.y + rr.a)
        scatolastlfnz(bb, x0, y0, 0.0, x0 + rr.l, h - rr.y, spessorefondo)
    }
    return bb.array()
}
