/*
 * Shows the region picker: a first "best" row followed by one row per country that the session
 * manager returns for the current tag, all inside help_container. The rows are rebuilt by clearing
 * the container and inflating them again. This happens after onCreate, after a pull-to-refresh
 * that succeeds, and whenever the tag changes through the picker result or the close icon.
 * Choosing a row writes the tag and the country into RKApplication.sessionManager, sends two
 * events and closes the screen. Until the select-node-guide preference is set, every rebuild ends
 * by showing a step-by-step guide over the tag row and some list rows.
 */
package net.s17s.s17ray.view.secondary

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.support.v4.view.GravityCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.data.Country
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.Tag
import net.s17s.s17ray.guide.ArrowDirection
import net.s17s.s17ray.guide.GuideBuilder
import net.s17s.s17ray.guide.GuideGravity
import net.s17s.s17ray.guide.RKGuideView
import net.s17s.s17ray.logging.ErrorLogger
import net.s17s.s17ray.analytics.Analytics
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.view.base.RKActivityBase

/**
 * 國家列表頁
 */
class RKRegionListActivity : RKActivityBase() {

    /**
     * Tag that filters the list; null makes the label show the select-tag prompt and lets the
     * guide add its first-row step. It is copied into the session manager only when a row is
     * chosen.
     */
    private var selectedTag: Tag? = null
    /**
     * Nullable because it comes from findViewById; every use goes through a safe call.
     */
    private var refreshLayout: SwipeRefreshLayout? = null

    /**
     * Logs with the "r_auto" label. Only RegionGuideConfigurer reaches it, because the other two
     * configurers declare their own actions under the same names.
     */
    private class GuideOkAction(): (View) -> Unit{
        override fun invoke(p1: View) {
            Analytics.logEvent("GUIDE_OK", "r_auto")
        }
    }

    private class GuideSkipAction(): (View) -> Unit{
        override fun invoke(p1: View) {
            Analytics.logEvent("GUIDE_SKIP", "r_auto")
        }
    }

    /**
     * Guide step for the first ("best") row. It reads targetView.measuredWidth when invoked, so
     * showGuide measures the row first; an unmeasured view would give a hold width of 0.
     */
    private class RegionGuideConfigurer(
            private val targetView: View
    ) : (RKGuideView) -> Unit {

        override fun invoke(guideView: RKGuideView){
            guideView.setArrow(ArrowDirection.UP)
            guideView.setTextAlign(Paint.Align.CENTER)
            guideView.setHoldWidth(targetView.measuredWidth  * 1f)
            guideView.setHoldOffsetX(50f)
            guideView.setGravity(GuideGravity.LEFT)
            guideView.setText(R.string.guide_select_node)
            guideView.setGestureImage(1 shl 1, GravityCompat.END)
            guideView.setButtonListener(GuideOkAction())
            guideView.setSkipListener(GuideSkipAction())
        }
    }

    /**
     * Guide step for a country row; it is set up like RegionGuideConfigurer but uses different
     * text and gesture values.
     */
    private class CountryGuideConfigurer(
            private val countryView: View
    ) : (RKGuideView) -> Unit {
        override fun invoke(guideView: RKGuideView) {
            guideView.setArrow(ArrowDirection.UP)
            guideView.setTextAlign(Paint.Align.CENTER)
            guideView.setHoldWidth(countryView.measuredWidth * 1f)
            guideView.setHoldOffsetX(50f)
            guideView.setGravity(GuideGravity.LEFT)
            guideView.setText(R.string.guide_select_region)
            guideView.setGestureImage(1, GravityCompat.END)
            // GuideOkAction and GuideSkipAction here resolve to the nested classes below, which
            // shadow the activity-level ones, so events are logged with "r_region".
            guideView.setButtonListener(GuideOkAction())
            guideView.setSkipListener(GuideSkipAction())
        }

        private class GuideOkAction(): (View) -> Unit{
            override fun invoke(p1: View) {
                Analytics.logEvent("GUIDE_OK", "r_region")
            }
        }

        private class GuideSkipAction(): (View) -> Unit{
                override fun invoke(p1: View) {
                    Analytics.logEvent("GUIDE_SKIP", "r_region")
                }
            }
    }

    /**
     * Stateless, so it is a single object; the step has no hold width and is anchored to the tag
     * row itself.
     */
    private object TagGuideConfigurer : (RKGuideView) -> Unit {
        override fun invoke(guideView: RKGuideView) {
            guideView.setArrow(ArrowDirection.UP)
            guideView.setTextAlign(Paint.Align.LEFT)
            guideView.setGravity(GuideGravity.LEFT)
            guideView.setText(R.string.guide_select_tag_v2)
            guideView.setGestureImage(3, GravityCompat.END)
            // These are the nested objects below, not the activity-level classes, so events carry
            // the "r_tag" label.
            guideView.setButtonListener(GuideOkAction)
            guideView.setSkipListener(GuideSkipAction)
        }

        private object GuideOkAction : (View) -> Unit {
            override fun invoke(p1: View) {
                Analytics.logEvent("GUIDE_OK", "r_tag")
            }
        }

        private object GuideSkipAction : (View) -> Unit {
            override fun invoke(p1: View) {
                Analytics.logEvent("GUIDE_SKIP", "r_tag")
            }
        }
    }

    /**
     * The order matters: the first list build is only posted here. It runs after selectedTag has
     * been read from the session below, so it filters by the stored tag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_region_list)

        findViewById<ImageButton?>(R.id.select2x_layout_title_back)?.setOnClickListener {
            finish()
        }

        refreshLayout = findViewById(R.id.select_srl)
        setupRefreshListener()

        handler.postDelayed({
            rebuildRegionList()
        }, 100L)

        // tags business
        selectedTag = RKApplication.sessionManager!!.selectedTag
        // Tapping the tag row opens the picker with the current tag; its answer comes back through
        // onActivityResult.
        findViewById<LinearLayout?>(R.id.tags_selected)?.setOnClickListener {
            Navigator.openTagPicker(this@RKRegionListActivity, selectedTag)
        }
        bindSelectedTag()
    }

    /**
     * Reacts only when resultCode is 10015; requestCode is not checked. Any other result leaves
     * the tag and the list as they are.
     */
    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            intent: Intent?) {

        if (resultCode == 10015) {
            // The tag is cleared first, so a result without an intent ends with no tag selected.
            selectedTag = null

            if (intent != null) {
                val tagJson = intent.getStringExtra("selectedTag")
                selectedTag = Tag.parse(tagJson)
            }

            bindSelectedTag()
            // The label is rebound before the list is rebuilt, because the rebuild may show the
            // guide over the tag row.
            rebuildRegionList()
        }

        super.onActivityResult(requestCode, resultCode, intent)
    }

    private fun rebuildRegionList() {
        // populateRegionList only appends rows, so without this clear every refresh or tag change
        // would duplicate the list.
        findViewById<LinearLayout>(R.id.help_container).removeAllViews()
        populateRegionList()
    }

    /**
     * Adds up to three steps: the tag row always; the first row only when no tag is selected; and
     * the child at index 3 when it exists. The guide is shown exactly once on either path.
     */
    private fun showGuide() {
        val guide = GuideBuilder(this@RKRegionListActivity)
        // Seen once: the finished or skipped guide is not shown again.
        guide.setOnFinish { AppPrefs.putBoolean("select-node-guide", true) }

        val tagsSelected = findViewById<LinearLayout>(R.id.tags_selected)
        guide.addStep(tagsSelected, TagGuideConfigurer)

        if(selectedTag == null) {
            val childCount = findViewById<LinearLayout?>(R.id.help_container)?.childCount ?: 0

            if(childCount > 0) {
                // Child 0 is always the "best" row, because populateRegionList adds it before any
                // country.
                val recommendRegion = findViewById<LinearLayout>(R.id.help_container).getChildAt(0)

                recommendRegion.measure(
                                                    /* widthSpec  = */  View.MeasureSpec.UNSPECIFIED,
                                                    /* heightSpec = */  View.MeasureSpec.UNSPECIFIED
                                    )

                guide.addStep(recommendRegion, RegionGuideConfigurer(recommendRegion))

            }
        }

        // the country guide points at the child with index 3, so it needs more than three children
        if (findViewById<LinearLayout?>(R.id.help_container)?.childCount.let { it ?: 0 } > 3) {
            // Index 0 is the "best" row, so index 3 is the third country row. For example, with
            // two countries there are three children and this step is skipped.
            val countryRow = findViewById<LinearLayout>(R.id.help_container).getChildAt(3)

            countryRow.measure(
                     /* widthSpec  = */ View.MeasureSpec.UNSPECIFIED,
                     /* heightSpec = */ View.MeasureSpec.UNSPECIFIED
            )

            guide.addStep(countryRow, CountryGuideConfigurer(countryRow))

            guide.show()
            return
        }

        guide.show()
    }

    /**
     * Pull-to-refresh fetches through ApiClient with this activity, the value 1 and a callback.
     */
    private fun fetchRegions() {

        // The screen's handler was created on the main thread, so both posts run there whatever
        // thread the dispatcher calls back on. The spinner stops at once; the list is rebuilt 200 ms
        // later, and only on code 200. On any other code the old rows stay and a snackbar is shown.
        class RegionFetchCallback: (Int, String)-> Unit{
            /**
             * Only forwards to onResult; the String output is not read.
             */
            override fun invoke(p1: Int, p2: String) {
                onResult(p1, p2)
            }

            fun onResult(code: Int, output: String) {
                handler.post {
                    refreshLayout?.isRefreshing = false
                }

                handler.postDelayed({
                    if (code == 200) {
                        rebuildRegionList()
                    } else {
                        this@RKRegionListActivity.showSnackbarRes(R.string.res_err_contact_server)
                    }
                }, 200L)
            }
        }


        ApiClient.fetchNodes(
                this@RKRegionListActivity,
                1,
                RegionFetchCallback()
        )
    }

    private fun setupRefreshListener() {

        refreshLayout?.setOnRefreshListener {
            fetchRegions()
        }
    }

    /**
     * The icon, background, label and picker listener are reset first, so a close icon left from
     * an earlier tag does not stay after the tag is cleared or changed.
     */
    private fun bindSelectedTag() {

        findViewById<ImageView?>(R.id.selected_tags_cancel)?.setImageResource(R.drawable.ic_tag_note)

        findViewById<LinearLayout>(R.id.tags_selected).background = resources.getDrawable(R.drawable.selector_corner_center_bg_area)
        // With no tag, the label falls back to the common select-tag text.
        findViewById<TextView>(R.id.selected_tag_name).text      = selectedTag?.label ?: getString(R.string.common_select_tag)
        findViewById<ImageView?>(R.id.selected_tags_cancel)?.setOnClickListener {
            Navigator.openTagPicker(this@RKRegionListActivity, selectedTag)
        }

        val tags = RKApplication.sessionManager!!.getTags()

        if(selectedTag != null) {
            // The rounded background is swapped in only on API 21 and later, where
            // Context.getDrawable(int) exists; older devices keep the centered background.
            if (Build.VERSION.SDK_INT >= 21) {
                findViewById<LinearLayout>(R.id.tags_selected).background = getDrawable(R.drawable.selector_corner_bg_area)
            }

            // The close icon and the clear action appear only when the selected label matches a
            // tag in the session list. If nothing matches, the icon stays the note icon and
            // tapping it opens the picker.
            for (tag in tags) {
                if (selectedTag!!.label == tag.label) {
                    findViewById<ImageView?>(R.id.selected_tags_cancel)?.setImageResource(R.drawable.ic_tag_close)
                    findViewById<ImageView?>(R.id.selected_tags_cancel)?.setOnClickListener {
                        // Clearing the tag rebinds the label and reloads the list unfiltered,
                        // without touching the session's stored tag.
                        selectedTag = null
                        bindSelectedTag()
                        rebuildRegionList()
                    }
                }
            }
        }
    }

    /**
     * Holds the activity so the tag chosen on this screen is saved together with the country.
     * Saving happens only on selection, not when the tag changes.
     */
    private class CountrySelectListener(
            private val country: Country,
            private val activity: RKRegionListActivity
    ): View.OnClickListener{
        override fun onClick(p1: View) {
            RKApplication.sessionManager!!.selectedTag = activity.selectedTag
            RKApplication.sessionManager!!.selectCountry(country, true)

            EventTracker.sendEvent(EventType.UPDATE_MAIN_COUNTRY)
            EventTracker.sendEvent(EventType.SELECTED_REGION_CONNECT)
            activity.finish()
        }
    }

    /**
     * Puts the loaded flag into the row's preview image once LoadingHelper delivers it.
     */
    private class BitmapLoadCallback(
            private val imageView: ImageView
    ): (Bitmap)->Unit{
        override fun invoke(p1: Bitmap) {
            setBitmap(p1)
        }

        fun setBitmap(bitmap: Bitmap) {
            imageView.setImageBitmap(bitmap)
        }

    }

    private fun populateRegionList() {

        // Countries are fetched again on every rebuild, filtered by the current tag, which may be
        // null.
        val configuredRegions = RKApplication.sessionManager!!.getCountries(selectedTag)

        // 最佳接入點
        val smartCountry = LayoutInflater.from(this@RKRegionListActivity).inflate(R.layout.item_region_best, null)
        findViewById<LinearLayout?>(R.id.help_container)?.addView(smartCountry)

        // The arrow on the "best" row marks it as the current choice when no specific country is
        // selected.
        if (RKApplication.sessionManager!!.selectedCountry == null) {
            smartCountry.let {
                it.findViewById<ImageView>(R.id.arrow).visibility = View.VISIBLE
            }
        }

        smartCountry.let {
            it.setOnClickListener {

                RKApplication.sessionManager!!.selectedTag = selectedTag
                // A null country is passed when the "best" row is chosen; the tag and the events
                // match a country choice.
                RKApplication.sessionManager!!.selectCountry(null, true)
                EventTracker.sendEvent(EventType.UPDATE_MAIN_COUNTRY)
                EventTracker.sendEvent(EventType.SELECTED_REGION_CONNECT)
                finish()
            }
        }

        // 常規代理
        configuredRegions.forEach { country ->
            val view = LayoutInflater.from(this@RKRegionListActivity).inflate(R.layout.item_region, null)
            // Country rows follow the "best" row in list order, so row k sits at child index k
            // (starting at 1).
            findViewById<LinearLayout?>(R.id.help_container)?.addView(view)

                val name = view.findViewById<TextView>(R.id.name)
                val preview = view.findViewById<ImageView>(R.id.preview)
                // The flag load uses country.code!!, so a country without a code throws here and
                // stops the loop.
                name.text = country.name

                // thumbnail
                LoadingHelper.loadCountryFlag(country.code!!.toLowerCase(), onLoaded = BitmapLoadCallback(preview))

                // The placeholder is set right after the flag is requested; a flag delivered later
                // replaces it. If the named drawable is missing, getIdentifier returns 0 and
                // getDrawable throws; the error is only logged and the row is still built.
                try {
                    view.findViewById<ImageView>(R.id.select2x_layout_2x_only_item_online_icon).visibility = View.GONE
                    view.findViewById<TextView>(R.id.select2x_layout_2x_only_item_online).visibility = View.GONE
                    preview.setImageDrawable(resources.getDrawable(resources.getIdentifier("country_default", "drawable", packageName)))
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }

                val regionSelected = view.findViewById<ImageView>(R.id.region_selected)

                // Compared with ==, i.e. equals. INVISIBLE rather than GONE keeps the check mark's
                // space, so unselected rows stay aligned.
                if (RKApplication.sessionManager!!.selectedCountry == country) {
                    regionSelected.visibility = View.VISIBLE
                } else {
                    regionSelected.visibility = View.INVISIBLE
                }

                name.setTextColor(resources.getColor(R.color.common_text))
                val countryButton = view.findViewById<Button>(R.id.country_btn)

                // Only the country button is clickable, not the whole row as with the "best" row.
                countryButton.setOnClickListener(CountrySelectListener(country, this@RKRegionListActivity))

            }

        // This runs after all rows are added, because showGuide looks up rows by child index. The
        // guide reappears on every rebuild until it is finished or skipped.
        if (!AppPrefs.getBoolean("select-node-guide")) {
            showGuide()
        }

    }


}
