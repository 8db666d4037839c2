/*
 * Hosts the settings screen: the activity themes its title bar, embeds PreferencesFragment and
 * closes itself on update or UI-switch events. The fragment inflates the preferences XML, then
 * removes entries depending on UI mode and language. It binds the remaining entries to navigation
 * on the session manager's main activity. A click on switch_classic sends SWITCH_CLASSIC through
 * EventTracker to the activity's listener, which finishes the screen and later asks the main
 * activity to show its tips. The activity registers its two listeners in onCreate and removes them
 * by event type in onDestroy.
 */
package net.s17s.s17ray.view.secondary

import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.view.base.RKActivityBase

class RKPreferenceActivity : RKActivityBase() {
    /**
     * Every click listener here returns false, so the click is not reported as consumed and the
     * preference's default handling can still run.
     */
    class PreferencesFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)

            // isUiFlag decides which entry stays in the preference_application group: true keeps
            // switch_classic and drops preference_protocol, and false does the reverse.
            if (RKApplication.instance!!.isUiFlag) {
                (findPreference("preference_application") as PreferenceGroup)
                        .removePreference(findPreference("preference_protocol"))
                findPreference("switch_classic")
                        .onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    EventTracker.sendEvent(EventType.SWITCH_CLASSIC)
                    return@OnPreferenceClickListener false
                }
            } else {
                (findPreference("preference_application") as PreferenceGroup)
                        .removePreference(findPreference("switch_classic"))
                findPreference("preference_protocol")
                        .onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // The !! on mainActivity throws at click time if the session manager holds no
                    // main activity.
                    Navigator.openProtocol(RKApplication.sessionManager!!.mainActivity!!)
                    return@OnPreferenceClickListener false
                }
            }
            findPreference("preference_update")
                    .onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Unlike the other entries, the update check uses a safe call, so with no main
                // activity the click does nothing.
                RKApplication.sessionManager!!.mainActivity?.checkForUpdate(isMustDialog = true)
                return@OnPreferenceClickListener false
            }

            findPreference("preference_routing")
                    .onPreferenceClickListener = Preference.OnPreferenceClickListener {
                Navigator.openRouting(RKApplication.sessionManager!!.mainActivity!!)
                return@OnPreferenceClickListener false
            }

            findPreference("preference_inspection")
                    .onPreferenceClickListener = Preference.OnPreferenceClickListener {
                Navigator.openInspection(RKApplication.sessionManager!!.mainActivity!!)
                return@OnPreferenceClickListener false
            }

            // The permission checker is only offered for a Chinese UI that has not been checked yet
            var isZhUiConf = false
            // Any exception, including one from a null session manager or main activity, is
            // swallowed and leaves isZhUiConf false, which removes the permission checker entry.
            try {
                isZhUiConf = RKApplication.sessionManager!!.mainActivity!!.let {
                    ApiClient.getLanguage(it) == "zh"
                }
            } catch (ignored: Exception) {}
            // The entry is kept only for language "zh" while the permission check is still
            // pending; "zh" with the check already done removes it.
            if (isZhUiConf && !ApiClient.isPermissionChecked) {
                findPreference("preference_permission_checker")
                        .onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    Navigator.openPermissionCheck(RKApplication.sessionManager!!.mainActivity!!)
                    return@OnPreferenceClickListener false
                }
            } else {
                (findPreference("preference_application") as PreferenceGroup)
                        .removePreference(findPreference("preference_permission_checker"))
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    /**
     * A single object instance is posted. It reads mainActivity when it runs rather than when it
     * is posted, and does nothing if mainActivity is null then.
     */
    private object RefreshMainRunnable: Runnable {
        override fun run() {
            RKApplication.sessionManager!!.mainActivity?.showSwitchUiTips()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preferences_layout)

        findViewById<RelativeLayout>(R.id.layout_title_bg).setBackgroundColor(resources.getColor(R.color.main_aside_title_bg))
        findViewById<TextView>(R.id.title_name).setTextColor(resources.getColor(R.color.main_aside_title_text))
        findViewById<TextView>(R.id.title_name).text = getString(R.string.preference_title)
        findViewById<ImageButton>(R.id.select_title).setImageResource(R.drawable.btn_close_theme)
        findViewById<ImageButton>(R.id.select_title).setOnClickListener {
            finish()
        }

        // The update listener posts finish through handler, while the SWITCH_CLASSIC listener
        // below calls finish directly.
        EventTracker.addListener(EventType.APP_VERSION_UPDATE) {
            handler.post {
                finish()
            }
        }

        EventTracker.addListener(EventType.SWITCH_CLASSIC) {
            finish()
            // The tips request runs 200 ms after finish is called, so it reaches the main activity
            // after this screen has started closing.
            handler.postDelayed(RefreshMainRunnable, 200)
        }

        // Each onCreate commits a new fragment into filter_layout, replacing any fragment already
        // there.
        fragmentManager
                .beginTransaction()
                .replace(R.id.filter_layout, PreferencesFragment())
                .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        LoadingHelper.release(RKApplication.instance!!)
        // Listeners are removed by event type only, so these keys must match the ones registered
        // in onCreate.
        EventTracker.removeListener(EventType.APP_VERSION_UPDATE)
        EventTracker.removeListener(EventType.SWITCH_CLASSIC)
    }
}
