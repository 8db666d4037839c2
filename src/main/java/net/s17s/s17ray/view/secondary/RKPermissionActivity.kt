/*
 * Checks the permission names passed in the "permissions" extra on API 23 and above, and reports
 * success to RKApplication before closing. If any permission is missing, the whole array is
 * requested under code 25004 and onRequestPermissionsResult decides. Otherwise onCreate reports
 * success and finishes right away.
 */
package net.s17s.s17ray.view.secondary

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import net.s17s.s17ray.RKApplication

class RKPermissionActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		if (Build.VERSION.SDK_INT >= 23) {
			val permissions = intent.getStringArrayExtra("permissions")

			for (permission in permissions) {
				if (checkSelfPermission(permission) != PackageManager
						.PERMISSION_GRANTED) {
					// The full array is requested, not just the missing entries, and break keeps
					// it to a single request.
					requestPermissions(permissions, 25004)
					break
				}
			}
			// Nothing is missing, so no request is made: count it as granted now.
			if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
				RKApplication.onPermissionsGranted(this)
				finish()
			}

		}

	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray) {
		if (requestCode == 25004) {
			// One granted entry is enough to count as success, and an empty grantResults finishes
			// without reporting anything.
			var granted = false

			for (result in grantResults) {
				if (result == PackageManager.PERMISSION_GRANTED)
					granted = true
			}

			if (granted)
				RKApplication.onPermissionsGranted(this)

			finish()
		}
	}

}
