/*
 * Runs a one-shot line inspection: a button tap starts an account task, a server task, four TCP
 * probes and a delayed node task. Their callbacks are posted to the main handler, where each
 * stores a JSON fragment in dataMap and raises executeCount. handlerComplete compares that count
 * with taskCount, refreshes the progress text and, once four tasks are counted, stops the spinning
 * button and unlocks submission. Submit then joins the fragments into one JSON document,
 * Base64-encodes it and sends it, closing the screen on a status from 200 to 300 and allowing a
 * retry otherwise.
 */
package net.s17s.s17ray.view.secondary

import android.animation.ValueAnimator
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.util.Base64
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.qiniu.android.netdiag.TcpPing
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.view.base.RKActivityBase

class RKLineInspectionActivity : RKActivityBase() {

    private var inspectionBtn: ImageButton? = null
    private var inspectionDesc: TextView? = null
    private var inspectionSubmit: TextView? = null
    private var valueAnimator : ValueAnimator? = null
    private var inspectionTxt: TextView? = null

    /**
     * Number of tasks counted as done, shown first in the progress text; the inspection completes
     * when it equals taskCount.
     */
    private var executeCount = 0
    private var isRunning: Boolean = false
    private var isComplete: Boolean = false
    private var isSubmitting = false
    /**
     * Four counted units: account info, server info, the group of network probes, and node info.
     */
    private val taskCount = 4
    /**
     * Reset to 0 in handlerComplete whenever it catches up with probesStarted; probesStarted is
     * only ever increased.
     */
    private var probesAnswered = 0
    private var probesStarted = 0
    /**
     * Renders for example as "(2/4)" followed by the running or start description.
     */
    private val progressFormat = "(%s/%s)%s"
    /**
     * Holds one JSON fragment per key; the network key accumulates several comma-separated
     * objects.
     */
    private val dataMap = LinkedHashMap<String,String>()
    /**
     * These keys also become the field names of the submitted JSON document.
     */
    private val keyAccountInfo =  "账号信息"
    private val keyServerInfo =  "服务器信息"
    private val keyNetInfo = "网络信息"
    private val keyNodeInfo = "节点信息"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rktask_manual)

        val titleBg = findViewById<RelativeLayout>(R.id.layout_title_bg)
        titleBg.setBackgroundColor(resources.getColor(R.color.inspection_bg))

        val titleName = findViewById<TextView>(R.id.title_name)
        titleName.setTextColor(resources.getColor(R.color.main_text))
        titleName.text = getString(R.string.rktitle_linecheck)

        val backButton = findViewById<ImageButton>(R.id.select_title)
        backButton.setImageResource(R.mipmap.vpn_line_btn)
        backButton.setOnClickListener{
            finish()
        }

        inspectionBtn = findViewById<ImageButton>(R.id.inspection_btn)
        inspectionDesc = findViewById<TextView>(R.id.inspection_desc)
        inspectionSubmit = findViewById<TextView>(R.id.inspection_submit)
        inspectionTxt = findViewById<TextView>(R.id.inspection_txt)

        // isRunning is always false here, so a fresh screen shows the start text and "(0/4)".
        inspectionTxt?.text = if(isRunning) {
            getString(R.string.rklinecheck_running)
        } else {
            getString(R.string.rklinecheck_start)
        }

        inspectionDesc?.text = String.format(progressFormat,executeCount, taskCount,
                if(isRunning){
                    getString(R.string.rklinecheck_desc_running)
                }else{
                    getString(R.string.rklinecheck_desc_start)
                })

        inspectionBtn?.setOnClickListener{
            // A finished inspection cannot be restarted, and taps while running are ignored.
            if(isComplete) return@setOnClickListener


            if(isRunning){
                return@setOnClickListener
            }else{
                doTask()
                startRotation()
                // Set right after the tasks start; their callbacks run later on the handler, so
                // the posted progress updates already see isRunning as true.
                isRunning = !isRunning
            }
            inspectionTxt?.text = if(isRunning) {
                getString(R.string.rklinecheck_running)
            } else {
                getString(R.string.rklinecheck_start)
            }

        }
        // Submit starts with the disabled look until completion swaps in the normal background.
        inspectionSubmit?.setBackgroundResource(R.mipmap.vpn_line_submit_disenable)
        inspectionSubmit?.setOnClickListener{
            // Blocks a second submit while one is pending; after success the flag stays true until
            // the screen closes.
            if(isSubmitting) return@setOnClickListener
            if(isComplete) {
                isSubmitting = true
                //提交数据，显示loading中


                //数据转换
                val inspectionLayout = findViewById<RelativeLayout>(R.id.layout_line_inspection)
                LoadingHelper.showLoading(inspectionLayout)

                val jsonString = this.getLineInspectionJson()
                // Base64.DEFAULT inserts line breaks, so the replaces strip them and the quoted
                // value stays one unbroken JSON string literal.
                val encodedJson = ("\"" +  Base64.encodeToString(jsonString.toByteArray(), Base64.DEFAULT) + "\"")
                    .replace("\n","")
                    .replace("\t","")
                    .replace(" ","")
                //开始提交数据
                ApiClient.submitLineInspection(this,encodedJson){ stateCode,msg ->
                    isSubmitting = (stateCode in 200..300)
                    if(isSubmitting){
                        //提交成功退出这个控件
                        finish()
                    }else{
                        //提交失败判断原因，显示提示
                        val inspectionLayout = findViewById<RelativeLayout>(R.id.layout_line_inspection)
                        LoadingHelper.hideLoading(inspectionLayout)
                        // Posted so the error and snackbar are shown on the thread that created
                        // the screen's handler.
                        handler.post{
                            showErrMsg(msg)
                            // The status code is appended to the error text so failures can be
                            // told apart.
                            Snackbar.make(findViewById<RelativeLayout>(R.id.layout_line_inspection), getString(R.string.rklinecheck_sumbit_error) + " " + stateCode, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show()
                        }

                    }
                }

            }else{
                //没有完成，给出提示
                handler.post {
                    // Tapping submit before completion only shows a hint; nothing is sent.
                    Snackbar.make(findViewById<RelativeLayout>(R.id.layout_line_inspection), getString(R.string.rklinecheck_complete_tips), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show()
                }

            }
        }
    }

    /**
     * The four probes start synchronously here, so probesStarted is already 4 before any probe
     * answer is posted; the node task runs later.
     */
    private fun doTask(){
        getClientIP()
        getServerInfo()
        startNetworkTask("www.baidu.com",443)
        startNetworkTask("www.google.com", 443)
        startNetworkTask("www.baidu.com",80)
        startNetworkTask("www.google.com", 80)
        getNodeInfo()
    }


    private fun getClientIP(){
        ApiClient.getClientIp{ ip ->
            // Answers come on worker threads: their entries and counts are kept on the main
            // thread, where concurrent answers cannot overwrite each other.
            handler.post {
            // The account fragment stores email, maxAge and the reported IP, all as JSON strings.
            val appSession = RKApplication.sessionManager!!
            val email = appSession.email
            val remaining = appSession.maxAge
            dataMap.put(keyAccountInfo,
                """
                {
                    "email":"$email",
                    "maxage":"$remaining",
                    "ip":"$ip"
                }
            """.trimIndent()
            )

            // Counts the account task; handlerComplete may add one more if the probes have all
            // answered by then.
            executeCount++
            handlerComplete()
            }
        }
    }

    private fun getServerInfo(){
        // The end time is taken on the callback thread before posting, so waiting for the main
        // thread is not counted in the timing.
        val startTime = System.currentTimeMillis()
        ApiClient.checkServer(this) { stateCode, _ ->
            val endTime = System.currentTimeMillis()
            handler.post {
            // For example, a start of 1000 and an end of 1250 gives "avgTime":"250ms".
            val useTime = (endTime - startTime)
            dataMap.put(keyServerInfo,
                """
            {
                "stateCode":$stateCode,
                "avgTime":"${useTime}ms"
            }
        """.trimMargin()
            )
            executeCount++
            handlerComplete()
            }
        }
    }

    private fun getNodeInfo(){
        // Runs one second after the other tasks start and adds one more probe to probesStarted.
        handler.postDelayed({
            val appSession = RKApplication.sessionManager!!
            val connectType = RKApplication.sessionManager!!.connectType

            var nodeIp = ""
            var nodeHost = ""
            var nodeDomain = ""
            var nodePort = 0
            val app = RKApplication.instance!!
            // Shared exit for every missing-node case: counts the node task and re-checks
            // completion.
            val noNode = { executeCount++; handlerComplete() }

            // The node comes from NodeManager in one mode and from the main activity's config JSON
            // in the other.
            if (app.isUiFlag) {
                // With no current node the task ends here, counted without a node probe or entry,
                // so the inspection still completes and can be submitted.
                val nodeInfo = net.s17s.s17ray.data.NodeManager.currentNode() ?: return@postDelayed noNode()
                nodeHost = nodeInfo.host
                nodeDomain = nodeInfo.domain
                nodePort = nodeInfo.port
                nodeIp = nodeInfo.server
            } else{
                val mainActivity = appSession.mainActivity ?: return@postDelayed noNode()
                val configObj = mainActivity.configJson ?: return@postDelayed noNode()
                nodeHost = configObj.getString("host")
                nodeDomain = configObj.getString("domain")
                nodePort = configObj.getInt("port")
                nodeIp = configObj.getString("server")
            }
            // For host "a", connectType "tcp" and domain "n.net" this gives "a-tcp.n.net".
            val url = "%s-%s.%s".format(nodeHost,connectType,nodeDomain)
            // This probe raises probesStarted after the first four, and its answer is appended to
            // the network fragment like theirs.
            startNetworkTask(url,nodePort)

            val routingType = appSession.routingMode
            dataMap.put(keyNodeInfo,
                """
            {
                "nodeIP":"$nodeIp",
                "nodeDomain":"$url",
                "ConnectType":"$connectType",
                "RoutingType":"$routingType"
            }
        """.trimMargin()
            )
            executeCount++
            handlerComplete()
        }, 1000)

    }
    /**
     * Pings once, and the result is handled on the main handler so dataMap and the counters are
     * changed only there.
     */
    private fun startNetworkTask(url:String, port: Int){
        // handlerComplete compares the probes started with the probes answered.
        probesStarted++
        TcpPing.start(url, port,1,ProbeSettings(),
                object: TcpPing.Callback {
            override fun complete(result: TcpPing.Result) {
                handler.post {
                probesAnswered++
                var prefix = dataMap[keyNetInfo]
                // The first answer has no prefix; each later one is appended after a comma, so the
                // stored value is a comma-separated object list.
                if(prefix == null) prefix = ""
                dataMap.put(keyNetInfo,
                    """
            ${(if(prefix == "") "$prefix" else "$prefix,")}
            {
                "url":"$url",
                "avgTime":"${result.avgTime}",
                "code":${result.code},
                "port":$port
            }
        """.trimIndent()
                )

                handlerComplete()
                }
            }


        })
    }

    /**
     * 完成一项测试，就要通知UI变化
     */
    private fun handlerComplete(){
        // Example: once four probes have answered, 4 >= 4 counts the network group and resets the
        // answers; calls from the account and server tasks pass through this check too.
        if(probesAnswered>=probesStarted){
            executeCount++
            probesAnswered = 0
        }
        //界面变化
        handler.post {
            inspectionTxt?.text = if(isRunning) {
                getString(R.string.rklinecheck_running)
            } else {
                getString(R.string.rklinecheck_start)
            }
            inspectionDesc?.text = String.format(progressFormat,executeCount, taskCount,
                    if(isRunning){
                        getString(R.string.rklinecheck_desc_running)
                    }else{
                        getString(R.string.rklinecheck_desc_start)
                    })
        }
        //完成了停止动画
        if(executeCount == taskCount){

            // After 100 ms the screen shows completion, the toggle sets isRunning back to false,
            // submission is unlocked and the spin stops.
            handler.postDelayed({
                inspectionTxt?.text = "Completed"
                inspectionDesc?.text = "Has been completed"
                inspectionSubmit?.setBackgroundResource(R.mipmap.vpn_line_submit_normal)
                isRunning = !isRunning
                isComplete = true
                stopRotation()
            }, 100)
        }
    }



    /**
     * A missing fragment is rendered as null by the Kotlin template, for example when no node was
     * found; network entries are wrapped in brackets to form an array.
     */
    private fun getLineInspectionJson():String{
        return """{
    "${keyNetInfo}":[${dataMap[keyNetInfo]}],
    "${keyServerInfo}":${dataMap[keyServerInfo]},
    "${keyAccountInfo}":${dataMap[keyAccountInfo]},
    "${keyNodeInfo}":${dataMap[keyNodeInfo]},
    "log":[${RKApplication.sessionManager!!.logCache.logs}]
    }
""".trimMargin()
    }

    private fun startRotation() {
        // 创建从当前角度到当前角度+360度的ValueAnimator
        val currentRotation = inspectionBtn?.rotation ?: 0f
        // A new animator is created on each start, beginning from the button's current angle so
        // the rotation does not jump.
        valueAnimator = ValueAnimator.ofFloat(currentRotation, currentRotation + 360f)
        valueAnimator!!.addUpdateListener { animation ->
            // 获取动画进度
            val progress = animation.animatedValue as Float
            // 将ImageView的rotation属性设置为动画进度值
            inspectionBtn?.rotation = progress
        }
        // 设置动画时长
        valueAnimator!!.duration  = 1000L
        // 重复模式：从头开始
        valueAnimator!!.repeatMode = ValueAnimator.RESTART
        // 无限重复
        valueAnimator!!.repeatCount = ValueAnimator.INFINITE
        // 设置插值器为线性，这样旋转速度是均匀的
        valueAnimator!!.interpolator = LinearInterpolator()
        // 开始动画
        valueAnimator!!.start()
    }

    /**
     * Cancelling leaves the button at whatever angle it reached.
     */
    private fun stopRotation() {
        valueAnimator?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops an animation still running when the screen closes mid-inspection.
        stopRotation()
    }
}
