// Stand-in for the Aliyun Log Service (SLS) Android SDK, which cannot be had here: a log group bound
// for a log store of a project.
package com.aliyun.sls.android.sdk.request

import com.aliyun.sls.android.sdk.model.LogGroup

class PostLogRequest(val mProject: String, val mLogStoreName: String, val mLogGroup: LogGroup)
