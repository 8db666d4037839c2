/*
 * Shows a screen that explains, for the device's brand, how to keep the app running in the
 * background, and titles it with that brand's system ROM name. onCreate fills the brand-to-ROM
 * map, inflates the layout and sets up the title bar, then picks a tips string by comparing the
 * lowercased device brand against nine lowercased keys. Brands that match no key get generic tips.
 * All view lookups go through findCachedView, which keeps findViewById results for the life of the
 * activity instance.
 */
package net.s17s.s17ray.view.secondary

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.utils.AlertDialogHelper
import net.s17s.s17ray.view.base.RKActivityBase

class RKPermissionsActivity : RKActivityBase() {
   // Lowercase device brand -> name of its system ROM
   private val osNames: MutableMap<String, String>
   private val xiaomiKey: String
   private val oneplusKey: String
   private val oppoKey: String
   private val vivoKey: String
   private val smartisanKey: String
   private val meizuKey: String
   private val samsungKey: String
   private val honorKey: String
   private val huaweiKey: String
   /**
    * Created on first use by findCachedView. It maps layout ids to the views found so far and can
    * hold null for ids the layout does not contain.
    */
   private var viewCache: HashMap<Int, View?>? = null

   /**
    * Keys are lowercased here so they match ApiClient.deviceBrand, which is lowercased too. For
    * example "HONOR" becomes "honor", so a brand reported as "Honor" still matches.
    */
   init {
      this.osNames = LinkedHashMap()
      this.xiaomiKey = "xiaomi".toLowerCase()
      this.oneplusKey = "OnePlus".toLowerCase()
      this.oppoKey = "oppo".toLowerCase()
      this.vivoKey = "vivo".toLowerCase()
      this.smartisanKey = "Smartisan".toLowerCase()
      this.meizuKey = "Meizu".toLowerCase()
      this.samsungKey = "samsung".toLowerCase()
      this.honorKey = "HONOR".toLowerCase()
      this.huaweiKey = "huawei".toLowerCase()
   }

   private fun bindPermissionTips() {
      (this.findCachedView(R.id.permission_go_setting) as Button).setOnClickListener {
         AlertDialogHelper(this).openPermissionSettings()
      }
      // The brand is lowercased the same way as the keys. A brand that equals none of the nine
      // keys falls through to defaultTips.
      val brand = ApiClient.deviceBrand.toLowerCase()
      val tips: String
      if (brand == this.xiaomiKey) {
         tips = this.xiaomiTips()
      } else if (brand == this.oneplusKey) {
         tips = this.oneplusTips()
      } else if (brand == this.oppoKey) {
         tips = this.oppoTips()
      } else if (brand == this.vivoKey) {
         tips = this.vivoTips()
      } else if (brand == this.smartisanKey) {
         tips = this.smartisanTips()
      } else if (brand == this.meizuKey) {
         tips = this.meizuTips()
      } else if (brand == this.samsungKey) {
         tips = this.samsungTips()
      } else if (brand == this.honorKey) {
         tips = this.honorTips()
      } else if (brand == this.huaweiKey) {
         tips = this.huaweiTips()
      } else {
         tips = this.defaultTips()
      }

      (this.findCachedView(R.id.permission_txt) as TextView).setText(tips)
   }

   private fun defaultTips(): String {
      return "1.在最近打開的程序界面中鎖定QuickQ；\n2.在安全中心或手機設置中找到後台管理，將QuickQ加入白名單或者改為'無限制'；\n3.若手機中安裝了相關的應用休眠工具，如綠色守護、後台管家等應用，則需要將Quickq從這些休眠應用列表中刪除或添加白名單；\n4.盡可能關閉省電模式。"
   }

   private fun meizuTips(): String {
      return "\n1.打開手機管家，進入權限管理-後台管理，找到QuickQ，將'允許後台運行'進行勾選；\n2.在最近打開的程序界面中鎖定QuickQ；\n3.若手機中安裝了相關的應用休眠工具，如綠色守護、後台管家等應用，則需要將Quickq從這些休眠應用列表中刪除或添加白名單。\n"
   }

   private fun smartisanTips(): String {
      return "\n1.打開手機管理，點擊省電優化，找到QuickQ，點擊'電池與優化'，關閉'後台運行智能控制'；\n2.進入最近打開的程序頁面，長按QuickQ卡片，在App卡片下方出現圖釘的標誌即可；\n3.若手機中安裝了相關的應用休眠工具，如綠色守護、後台管家等應用，則需要將Quickq從這些休眠應用列表中刪除或添加白名單。\n"
   }

   private fun oneplusTips(): String {
      return "\n\n"
   }

   private fun oppoTips(): String {
      return "\n1.打開系統設置，進入電池-耗電保護，找到並點擊QuickQ，將'後台凍結'和'檢測到異常時自動優化'開關關閉；\n2.打開安全中心，找到'純淨後台'，添加應用，找到QuickQ並勾選添加；\n3.在最近打開的程序界面中鎖定QuickQ；\n4.若手機中安裝了相關的應用休眠工具，如綠色守護、後台管家等應用，則需要將Quickq從這些休眠應用列表中刪除或添加白名單。\n"
   }

   private fun vivoTips(): String {
      return "\n1.打開設置，點擊電池-後台高耗電，找到並選擇QuickQ，打開開關；\n2.在最近打開的程序界面中鎖定QuickQ；\n3.若手機中安裝了相關的應用休眠工具，如綠色守護、後台管家等應用，則需要將Quickq從這些休眠應用列表中刪除或添加白名單。\n"
   }

   private fun huaweiTips(): String {
      return "\n1.打開手機的系統設置，進入電池-啟動管理，找到QuickQ並取消自動管理，開啟'允許後台活動'；\n2.在最近打開的程序界面中鎖定QuickQ；\n3.若手機中安裝了相關的應用休眠工具，如綠色守護、後台管家等應用，則需要將Quickq從這些休眠應用列表中刪除或添加白名單。\n"
   }

   private fun xiaomiTips(): String {
      return "1.在最近打開的程序界面中鎖定QuickQ；\n2.在設置-更多應用-QuickQ中，將省電策略改為無限制；\n3.若手機中安裝了相關的應用休眠工具，如綠色守護、後台管家等應用，則需要將Quickq從這些休眠應用列表中刪除或添加白名單。"
   }

   /**
    * Returns the generic text instead of brand-specific steps.
    */
   private fun samsungTips(): String {
      return this.defaultTips()
   }

   /**
    * Returns the same text as huaweiTips. In initBrandNames, the honor and huawei keys also share
    * one ROM name.
    */
   private fun honorTips(): String {
      return this.huaweiTips()
   }

   /**
    * Must run before setupTitleBar, which reads osNames to choose the title.
    */
   private fun initBrandNames() {
      this.osNames.put(this.xiaomiKey, "MIUI")
      this.osNames.put(this.oneplusKey, "H2 OS")
      this.osNames.put(this.oppoKey, "Color OS")
      this.osNames.put(this.vivoKey, "Funtouch OS")
      this.osNames.put(this.smartisanKey, "Smartisan OS")
      this.osNames.put(this.meizuKey, "Flyme")
      this.osNames.put(this.samsungKey, "Samsung")
      this.osNames.put(this.honorKey, "EMUI")
      this.osNames.put(this.huaweiKey, "EMUI")
   }

   private fun setupTitleBar() {
      // The layout is inflated first because every findCachedView call below, and in
      // bindPermissionTips, needs it. Without it, lookups would find nothing and the non-null
      // casts would throw.
      this.setContentView(R.layout.secondary_permissions)
      (this.findCachedView(R.id.select_title) as ImageButton).setOnClickListener {
         this.finish()
      }
      (this.findCachedView(R.id.layout_title_bg) as RelativeLayout).setBackgroundColor(this.getResources().getColor(R.color.permissions_title_bg))
      (this.findCachedView(R.id.title_name) as TextView).setTextColor(this.getResources().getColor(R.color.permissions_title_text))
      (this.findCachedView(R.id.select_title) as ImageButton).setImageResource(R.drawable.permissions_title_back)
      val names = this.osNames
      val brand = ApiClient.deviceBrand.toLowerCase()
      // A brand with no entry, for example one that lowercases to "lenovo", gets the title
      // "Other".
      var title: String? = names[brand]
      if (title == null) {
         title = "Other"
      }

      (this.findCachedView(R.id.title_name) as TextView).setText(title)
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      // Order matters: the names map must be filled before the title is chosen, and the layout
      // must be set before the tips are bound, since each step depends on the one before it.
      super.onCreate(savedInstanceState)
      this.initBrandNames()
      this.setupTitleBar()
      this.bindPermissionTips()
   }

   // Looks a view up by id once and keeps it for later calls
   fun findCachedView(viewId: Int): View? {
      if (this.viewCache == null) {
         this.viewCache = HashMap()
      }

      // A stored null counts as a miss. So an id missing from the layout is looked up again on
      // every call instead of being remembered.
      var v: View? = this.viewCache!![viewId]
      if (v == null) {
         v = this.findViewById<View>(viewId)
         this.viewCache!!.put(viewId, v)
      }

      return v
   }
}
