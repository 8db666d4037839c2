// Stand-in for Qiniu's android-netdiag library, which is not served: a TCP "ping" that times real
// TCP connects to a host and port on a worker thread.
package com.qiniu.android.netdiag

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

object TcpPing {

    private const val TIMEOUT_MS = 10000

    interface Callback {
        fun complete(result: Result)
    }

    /** [code] 0 when a connect succeeded, -1 when the host did not resolve or none did; [avgTime] in ms. */
    class Result(@JvmField val code: Int, @JvmField val avgTime: Int)

    /** Connects [count] times to [host]:[port], writes a line per try to [output], then calls [complete] once. */
    fun start(host: String, port: Int, count: Int, output: Output, complete: Callback) {
        Thread {
            val address = try {
                InetAddress.getByName(host)
            } catch (e: Exception) {
                output.write("unknown host $host")
                complete.complete(Result(-1, 0))
                return@Thread
            }
            val times = ArrayList<Long>()
            for (i in 0 until count) {
                val begin = System.currentTimeMillis()
                try {
                    Socket().use { it.connect(InetSocketAddress(address, port), TIMEOUT_MS) }
                    val time = System.currentTimeMillis() - begin
                    times.add(time)
                    output.write("connected to ${address.hostAddress}:$port in $time ms")
                } catch (e: Exception) {
                    output.write("connect to ${address.hostAddress}:$port failed: ${e.message}")
                }
            }
            complete.complete(Result(if (times.isEmpty()) -1 else 0, if (times.isEmpty()) 0 else times.average().toInt()))
        }.start()
    }
}
