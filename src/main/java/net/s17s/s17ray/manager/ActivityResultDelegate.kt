/*
 * Receives an activity result's codes and its intent, which may be null.
 */
package net.s17s.s17ray.manager

import android.content.Intent

/** Takes the results the main screen hands on (request 10006). */
interface ActivityResultDelegate {
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?)
}
