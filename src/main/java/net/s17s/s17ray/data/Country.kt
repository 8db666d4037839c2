package net.s17s.s17ray.data

/** A country that has nodes: its name as shown and its ISO code (as the nodes' "country"). */
data class Country(val name: String, val code: String)
