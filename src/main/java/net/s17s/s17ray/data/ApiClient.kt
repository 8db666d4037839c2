package net.s17s.s17ray.data

/** The app's API calls, over ApiService; callbacks get (HTTP status or 0, body text). */
object ApiClient {
}
