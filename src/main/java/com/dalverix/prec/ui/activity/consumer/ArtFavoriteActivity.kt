/*
 * Shows the favourite activities (type 00). onCreate wires header and footer navigation, then
 * posts the type with the stored authorization, passing a FavoriteActivitiesCallback built with a
 * FavoriteListUpdater. setupFavoriteList binds favoriteList to an ArtEventAdapter4 with two click
 * methods: one asks to remove an item, the other opens its detail screen. A confirmed removal asks
 * the server first, and only then drops the row; it shows the empty area if nothing is left.
 */
package com.dalverix.prec.ui.activity.consumer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ArtEventAdapter4
import app.adapter.ArtEventFavoriteListData
import app.api.ApiRequests
import app.consumer.coupon.FavoriteActivitiesCallback
import app.consumer.coupon.FavoriteListUpdater
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.FavoriteEventData
import com.dalverix.prec.ui.BaseActivity

/**
 * My favourited activities; an item opens ArtFavoriteDetailActivity, its icon removes it from the favourites.
 */
class ArtFavoriteActivity : BaseActivity() {

    companion object {
        fun logMessage(activity: ArtFavoriteActivity, message: String) {
            activity.logMessage(message)
        }
    }

    /**
     * Shared with the adapter by reference; removeItem edits it in place and then notifies the
     * adapter.
     */
    val favoriteList: MutableList<ArtEventFavoriteListData> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_art_favorite)

        setThemeImage(getDrawable(R.drawable.favor_inactive), getDrawable(R.drawable.favor_active), findViewById(R.id.image_foot_coupon))

        findViewById<ImageView>(R.id.header_back).setOnClickListener { openFavorites() }
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { showMenuDialog() }
        findViewById<Button>(R.id.foot_favorite).setOnClickListener { openFavorites() }
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener { openCouponOrItem() }
        findViewById<Button>(R.id.foot_art_event).setOnClickListener { openArtEvent() }
        findViewById<Button>(R.id.foot_map).setOnClickListener { openArtEventMap() }
        findViewById<Button>(R.id.foot_account_info).setOnClickListener { openPassportOrAccount() }

        val json = Gson().toJson(FavoriteEventData("00"))
        showLoading(this, getString(R.string.loading))
        ApiRequests.shared.postAuthorizedBodyM(getPref("authorization", ""), json, FavoriteActivitiesCallback(this, FavoriteListUpdater(this)))
    }

    /**
     * Back returns to the favourites screen through openFavorites instead of finishing.
     */
    override fun onBackPressed() {
        openFavorites()
    }

    fun setupFavoriteList() {
        val recycler = findViewById<RecyclerView>(R.id.recycler_art_favorite)
        recycler.layoutManager = LinearLayoutManager(this)
        // onArtEventClick opens a two-button dialog. Its first action removes the clicked
        // position; the second only dismisses.
        recycler.adapter = ArtEventAdapter4(this, true, favoriteList, object : ArtEventAdapter4.OnArtEventClickListener {
            override fun onArtEventClick(position: Int, id: String) {
                showTwoButtonDialog(this@ArtFavoriteActivity, R.layout.layout_dialog_store_disconnect_or_remove_favorite,
                    getString(R.string.art_discount_delete), { removeItem(position, id) }, { dismissDialogHelper() })
            }

            override fun onArtEventFavoriteClick(id: String, type: String) {
                // The type argument is ignored; only the id reaches the detail screen.
                val intent = Intent(this@ArtFavoriteActivity, ArtFavoriteDetailActivity::class.java)
                intent.putExtra("id", id)
                startActivityAnimated(intent)
            }
        })
    }

    /**
     * The dialog is dismissed before removeFavorite runs with type 00. The local list changes only
     * when isSuccess is true, so a failed request leaves the row in place.
     */
    private fun removeItem(position: Int, id: String) {
        dismissDialogHelper()
        removeFavorite("00", id) { isSuccess ->
            if (isSuccess) {
                // position is the one captured at click time; removing position 1 of three rows
                // leaves two, and notifyDataSetChanged redraws all of them.
                favoriteList.removeAt(position)
                findViewById<RecyclerView>(R.id.recycler_art_favorite).adapter?.notifyDataSetChanged()
                // Only made visible here once the last row is removed; this screen has no code
                // that hides it again.
                if (favoriteList.isEmpty())
                    findViewById<ConstraintLayout>(R.id.art_favorite_empty_area).visibility = View.VISIBLE
            }
        }
    }
}
