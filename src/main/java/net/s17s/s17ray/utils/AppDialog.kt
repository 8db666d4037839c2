package net.s17s.s17ray.utils

import android.app.Dialog
import android.content.Context

class AppDialog(context: Context) : Dialog(context)
