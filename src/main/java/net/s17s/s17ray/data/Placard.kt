package net.s17s.s17ray.data

/** A notice from the server; placardAt is its publish time, "yyyy-MM-dd hh:mm:ss". */
data class Placard(val id: Int, val title: String, val summary: String, val placardAt: String)
