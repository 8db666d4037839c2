/*
 * Gathers a snapshot of device facts into nested maps keyed by short strings: CPU core count and
 * hardware name, total and available memory in MiB, OS release details, and DNS servers.
 * getHardwareInfo is the only public entry point and calls each private helper once per call, with
 * no state kept between calls. DNS servers come from the getprop output first, and
 * ConnectivityManager is asked only when that yields nothing. The result is flattened to one
 * comma-separated string.
 */
package net.s17s.s17ray

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.net.InetAddress
import java.util.LinkedList
import kotlin.math.ceil

class Hardware {
    companion object {
        // Reads DNS servers from system properties printed by getprop as "[key]: [value]"
        private fun getDnsFromCmd(): Array<String> {
            val dnsList = LinkedList<String>()
            try {
                // Each getprop line is read from the child process's stdout, and the finally block
                // closes the reader and destroys the process even when parsing throws.
                val process = Runtime.getRuntime().exec("getprop")
                val reader = LineNumberReader(InputStreamReader(process.inputStream))
                try {
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        val split = line!!.indexOf("]: [")
                        if (split == -1) {
                            continue
                        }
                        val property = line!!.substring(1, split)
                        val value = line!!.substring(split + 4, line!!.length - 1)
                        if (property.endsWith(".dns")
                            || property.endsWith(".dns1")
                            || property.endsWith(".dns2")
                            || property.endsWith(".dns3")
                            || property.endsWith(".dns4")
                        ) {
                            // Any exception here ends the whole scan, but addresses already
                            // collected are still returned after the catch below.
                            val ip: InetAddress = InetAddress.getByName(value)
                            if (ip == null || ip.hostAddress.isEmpty()) {
                                continue
                            }
                            dnsList.add(ip.hostAddress)
                        }
                    }
                } finally {
                    reader.close()
                    process.destroy()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return if (dnsList.isEmpty()) {
                arrayOf()
            } else {
                dnsList.toTypedArray()
            }
        }

        /**
         * Collects DNS servers from every network whose type matches the active network's type,
         * not just the active one, so duplicates across networks are kept. A null context or no
         * active network gives an empty array.
         */
        private fun getDnsFromConnectionManager(context: Context?): Array<String> {
            val dnsList = LinkedList<String>()
            if (context != null) {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                if (activeNetworkInfo != null) {
                    val networks = connectivityManager.allNetworks
                    for (network in networks) {
                        val networkInfo = connectivityManager.getNetworkInfo(network)
                        if (networkInfo != null && networkInfo.type == activeNetworkInfo.type) {
                            val linkProperties = connectivityManager.getLinkProperties(network)
                            // A network that went away meanwhile has no link properties.
                            val dnsAddresses = linkProperties?.dnsServers ?: continue
                            for (ip in dnsAddresses) {
                                dnsList.add(ip.hostAddress)
                            }
                        }
                    }
                }
            }

            return if (dnsList.isEmpty()) {
                arrayOf()
            } else {
                dnsList.toTypedArray()
            }
        }

        /**
         * The getprop source wins whenever it finds anything, and when neither source yields
         * servers the result is the empty string.
         */
        private fun getDnsServers(context: Context?): String {
            var dnsList = getDnsFromCmd()
            if (dnsList.isEmpty()) {
                dnsList = getDnsFromConnectionManager(context)
            }

            return dnsList.joinToString(",")
        }

        private fun getMemoryInfo(context: Context): Map<String, Int> {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            val totalMem: Long = memoryInfo.totalMem
            val availableMemory: Long = memoryInfo.availMem
            // Byte counts become MiB rounded up: 3,000,000,000 bytes / 1048576 ≈ 2861.02, reported
            // as 2862.
            return mapOf(
                Pair("total", ceil(totalMem / 1048576.0).toInt()),
                Pair("free", ceil(availableMemory / 1048576.0).toInt())
            )
        }

        private fun getNumberOfCores(): Int {
            return Runtime.getRuntime().availableProcessors()
        }

        private fun getOSInfo(): Map<String, Any> {
            return mapOf(
                Pair("name", "Android"),
                Pair("ver", Build.VERSION.RELEASE),
                Pair("sdk", Build.VERSION.SDK_INT),
                Pair("ui", Build.DISPLAY)
            )
        }

        /**
         * Result shape is cpu → {cores, model}, mem → {total, free}, os → {name, ver, sdk, ui} and
         * dns → comma-separated string; only the memory and DNS queries use the context.
         */
        fun getHardwareInfo(context: Context) : Map<String, Any> {
            return mapOf(
                Pair("cpu", mapOf(
                    Pair("cores", getNumberOfCores()),
                    Pair("model", Build.HARDWARE)
                )),
                Pair("mem", getMemoryInfo(context)),
                Pair("os", getOSInfo()),
                Pair("dns", getDnsServers(context)),
            )
        }
    }
}
