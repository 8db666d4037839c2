package net.s17s.s17ray.data

/** An API server: its IP and its domain. */
data class ServerEntry(val ip: String, val domain: String)

/** The API servers and the other domains the VPN keeps out of the tunnel. */
class ServerConfig(val entries: List<ServerEntry>, val domains: List<String>)
