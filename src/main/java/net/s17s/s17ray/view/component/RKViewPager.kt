/*
 * Shows a guide screen: a full-screen pager of three images, a row of indicator dots, and a button
 * that closes the screen. onCreate must load the layout and bind the views before building the
 * guide, because the guide uses the bound pager and dot group. A separate dot slides over the
 * fixed dots as the pager scrolls. Its position comes from pointOffset, which a layout listener
 * measures from the placed dots.
 */
package net.s17s.s17ray.view.component

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import net.s17s.s17ray.R

class RKViewPager : Activity() {

    // 頁面顯示
    private var viewPager: ViewPager? = null

    // 引導頁面圖片
    private var guideImages: ArrayList<Int> = ArrayList()

    // 開始按鈕
    private var btnStart: Button? = null

    // 小圓點 布局
    private var pointGroup: LinearLayout? = null

    // 當前的小圓點
    private var pointCurrent: View? = null

    // 點和點之間的偏移
    private var pointOffset: Int = 0

    /**
     * On API 19+ lays content under both bars and hides them in sticky immersive mode, so a swipe
     * shows them briefly before they hide again.
     */
    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        hideSystemUi()
        this.bindViews()
        this.initGuide()
    }

    private fun initGuide() {
        // The list must be filled before initPoints, which creates one dot per image.
        this.guideImages = arrayListOf(R.drawable.img_guide_01, R.drawable.img_guide_02, R.drawable.img_guide_03)
        this.initPoints()
        viewPager?.adapter = GuidePagerAdapter()
        viewPager?.setOnPageChangeListener(PageScrollListener())
    }

    private inner class PageScrollListener : ViewPager.OnPageChangeListener {

        /**
         * Moves the current dot by whole pages plus the scrolled fraction. With pointOffset 40 px,
         * position 1 and positionOffset 0.5, leftMargin is 40 * 0.5 + 1 * 40 = 60 px. The cast
         * requires point_current to sit in a RelativeLayout. While pointOffset is still 0, the dot
         * stays at the left.
         */
        override fun onPageScrolled(position: Int,
                                    positionOffset: Float,
                                    positionOffsetPixels: Int) {

            // x = 原始偏移量 + 移动偏移量
            val leftMargin = pointOffset * positionOffset + position * pointOffset

            // 4.得到当前小圆点对应的布局参数
            val params = pointCurrent!!.layoutParams as RelativeLayout.LayoutParams

            // 5.更新左边距
            params.leftMargin = leftMargin.toInt()
            // 6.重新给当前小圆点设置布局参数
            pointCurrent!!.layoutParams = params
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageSelected(position: Int) {

        }

    }

    private inner class GuidePagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return guideImages.size
        }

        /**
         * instantiateItem returns the page view itself as the key, so identity comparison matches
         * them, and destroyItem removes that same view.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup,
                                     position: Int): Any {
            val pageView = ImageView(this@RKViewPager)
            pageView.scaleType = ImageView.ScaleType.FIT_XY

            pageView.setImageResource(guideImages[position])
            container.addView(pageView)
            return pageView
        }

        override fun destroyItem(container: ViewGroup,
                                 position: Int,
                                 obj: Any) {
            container.removeView(obj as View)
        }
    }

    /**
     * Dots are 10 dp squares, and each dot after the first has a left margin of one dot width.
     * Neighbouring dots therefore start 20 dp apart, which is 40 px at density 2.
     */
    private fun initPoints() {
        for (i in 0 until this.guideImages.size) {
            val point = View(this)
            point.setBackgroundResource(R.drawable.shape_point)

            val density = resources.displayMetrics.density
            val size = (10 * density).toInt()
            val params = RelativeLayout.LayoutParams(size, size)
            if (i > 0) {
                params.leftMargin = size
            }
            point.layoutParams = params
            pointGroup?.addView(point)
        }
        // The listener stays registered, so pointOffset is measured again after every layout of
        // the group. Reading children 0 and 1 requires at least two dots.
        pointGroup?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                // A.measure
                // B.layout
                // C.draw
                // 后面两个步骤已经运行完成了,  得到了layout过程中摆放的结果
                // 结果-> 两个点之间的距离
                pointOffset = pointGroup!!.getChildAt(1).left -
                        pointGroup!!.getChildAt(0).left
            }
        })
    }

    private fun bindViews() {
        this.viewPager = this.findViewById<ViewPager>(R.id.vp_guide)
        this.btnStart = this.findViewById<Button>(R.id.btn_start)
        this.pointGroup = this.findViewById<LinearLayout>(R.id.ll_point_group)
        this.pointCurrent = this.findViewById<View>(R.id.point_current)
        // The start button is always shown and simply finishes this screen.
        this.btnStart?.visibility = View.VISIBLE
        this.btnStart?.setOnClickListener{
            this@RKViewPager.finish()
        }
    }
}
