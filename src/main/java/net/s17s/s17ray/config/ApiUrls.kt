package net.s17s.s17ray.config

import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.AppPrefs

/** Addresses of the app's API server; the domain is a setting ("api_domain"). */
object ApiUrls {

    fun getDomain(): String = AppPrefs.getString("api_domain") ?: RKApplication.instance!!.getString(R.string.default_api_domain)

    fun setDomain(domain: String) = AppPrefs.putString("api_domain", domain)

    fun apiBase(): String = "http://" + getDomain()
}
