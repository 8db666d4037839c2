/*
 * Shows the placards fetched from ApiClient as a list, marks the unread ones, and records which
 * have been read. loadPlacards first adds a placeholder row and a loading indicator. The fetch
 * callback is posted through handler, where it clears the loading indicator, swaps the placeholder
 * for one row per placard and wires the "read all" title. Read state lives in the session
 * manager's placardsReadList and is mirrored to AppPrefs as JSON. Both row clicks and read-all
 * update that list before writing it out.
 */
package net.s17s.s17ray.view.secondary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.view.base.RKActivityBase

class RKPlacardsListActivity : RKActivityBase(){
    /**
     * The placeholder row goes in before the fetch starts, so it is already showing while the
     * request is pending and stays if nothing comes back.
     */
    private fun loadPlacards(){
        val lastItemView = LayoutInflater.from(this).inflate(R.layout.placards_item_last, null)
        lastItemView.findViewById<TextView>(R.id.text_no_more_txt).text = this.getText(R.string.news_list_no_more)
        this.findViewById<LinearLayout>(R.id.news_list_container)?.addView(lastItemView)
        // The loading indicator is cancelled first in the callback, before the empty check, so it
        // is cleared even when zero placards arrive.
        showLoading(this.findViewById(R.id.placards_list_bg))
        ApiClient.fetchPlacards{ placards ->
            handler.post {
                cancelLoading(this.findViewById(R.id.placards_list_bg))
                // With an empty list the method stops here: the placeholder stays as the only row
                // and the read-all title gets no listener.
                if (placards.size <= 0) { return@post }
                // Placards arrived, so the "no content" placeholder is no longer needed
                this.findViewById<LinearLayout>(R.id.news_list_container)?.removeView(lastItemView)
                // Read-all walks every child of the container; rows without a title_unread view,
                // such as a trailing footer, are passed over by the safe calls.
                this.findViewById<TextView>(R.id.title_read_all)?.setOnClickListener {
                    val childCount = this.findViewById<LinearLayout>(R.id.news_list_container)?.childCount ?: 0
                    for (i in 0 until childCount) {
                        this.findViewById<LinearLayout>(R.id.news_list_container)?.getChildAt(i)?.findViewById<TextView>(R.id.title_unread)?.visibility = View.GONE
                    }

                    // Each fetched id is added only if absent, so repeated read-all taps add no
                    // duplicates and ids already in the list are kept.
                    for (placard in placards) {
                        if (!RKApplication.sessionManager!!.placardsReadList.contains(placard.id))
                            RKApplication.sessionManager!!.placardsReadList.add(placard.id)
                    }

                    // The unread count is reset both in memory and in AppPrefs, where it is stored
                    // as the string "0".
                    RKApplication.sessionManager!!.placardCount = 0
                    AppPrefs.putString("placard_count", "0")
                    AppPrefs.putString("placard_read_list", Gson().toJson(RKApplication.sessionManager!!.placardsReadList))

                    EventTracker.sendEvent(EventType.EVENT_PLACARD_RP)
                }

                for (placard in placards) {
                    val placardItemView = LayoutInflater.from(this).inflate(R.layout.placards_item, null)
                    this.findViewById<LinearLayout>(R.id.news_list_container)?.addView(placardItemView)

                    placardItemView.findViewById<TextView>(R.id.title_placard)?.text = placard.title
                    placardItemView.findViewById<TextView>(R.id.title_summary)?.text = placard.summary
                    // The badge shows only when the id is not in the read list; for example, with
                    // read list [3] and placards 3 and 5, only row 5 shows it.
                    placardItemView.findViewById<TextView>(R.id.title_unread)?.visibility = (if(RKApplication.sessionManager!!.placardsReadList.contains(placard.id)) View.GONE else View.VISIBLE)

                    placardItemView.setOnClickListener { _ ->
                        placardItemView.findViewById<TextView>(R.id.title_unread)?.visibility = View.GONE

                        // save() runs only when the id is new, while the JSON write below runs on
                        // every tap.
                        if (!RKApplication.sessionManager!!.placardsReadList.contains(placard.id)) {
                            RKApplication.sessionManager!!.placardsReadList.add(placard.id)
                            RKApplication.sessionManager!!.save()
                        }

                        AppPrefs.putString("placard_read_list", Gson().toJson(RKApplication.sessionManager!!.placardsReadList))
                        // The URL fills placardUrl's format placeholders with the placard id, user
                        // id and version code, in that order.
                        Navigator.openWebPage(
                                this,
                                String.format(
                                        ApiUrls.placardUrl,
                                        placard.id,
                                        ApiClient.userId,
                                        ApiClient.versionCode
                                ),
                                true
                        )
                    }
                }

                // With more than four placards, a second placards_item_last row is appended after
                // the rows without setting its text; 5 placards give this footer, 4 do not.
                if (placards.size > 4) {
                    val moreView = LayoutInflater.from(this).inflate(R.layout.placards_item_last, null)
                    this.findViewById<LinearLayout>(R.id.news_list_container)?.addView(moreView)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before loadPlacards, which finds the container by id; otherwise
        // the lookups return null and the safe calls skip every addView.
        setContentView(R.layout.placards_layout)

        findViewById<ImageButton>(R.id.placards_layout_title_back)?.setOnClickListener {
            finish()
        }
        loadPlacards()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
