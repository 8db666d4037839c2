// Stand-in for Qiniu's android-netdiag library, which is not served: where a probe writes its progress lines.
package com.qiniu.android.netdiag

interface Output {
    fun write(line: String)
}
