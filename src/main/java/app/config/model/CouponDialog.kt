/*
 * Builds dimmed, non-cancelable custom dialogs from a caller-supplied layout, in one-button and
 * two-button forms. One instance keeps a single dialog in the public dialog field. Each show call
 * dismisses any dialog still showing, creates a fresh AlertDialog, inflates the layout, fills in
 * the text and wires the given click listeners. Back presses and outside taps are disabled, and
 * the listeners are attached as given, so the dialog stays open until a callback or other code
 * dismisses it through the dialog field.
 */
package app.config.model

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalverix.prec.R

class CouponDialog {
    /**
     * Holds the most recently built dialog; every show call replaces it, and callers dismiss it
     * through this field.
     */
    var dialog: AlertDialog? = null

    /**
     * The layout must contain llBackground, tvTitle, tvMsg, logo and btnConfirm, since each lookup
     * result is used without a null check.
     */
    fun showCustom(
        context: Context,
        layout: Int,
        icon: Drawable?,
        title: String?,
        message: String,
        callback: View.OnClickListener
    ) {
        // Any dialog still showing is closed first, so two dialogs from this instance never stack;
        // a new one is then built for the given context.
        if (dialog == null) {
            dialog = AlertDialog.Builder(context, R.style.TransparentDialog).create()
        } else if (dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        dialog = AlertDialog.Builder(context, R.style.TransparentDialog).create()
        val vDialog = LayoutInflater.from(context).inflate(layout, null)
        val llBackground = vDialog.findViewById<LinearLayout>(R.id.llBackground)
        vDialog.isClickable = true
        // An alpha of 230 out of 255 makes the panel nearly opaque over the transparent window set
        // below.
        llBackground.setBackgroundColor(Color.argb(230, 0, 38, 102))
        // Zero spacing lets the inflated view fill the dialog without default padding.
        dialog?.setView(vDialog, 0, 0, 0, 0)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        dialog?.window?.setDimAmount(0.7f)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvTitle = vDialog.findViewById<TextView>(R.id.tvTitle)
        val tvMsg = vDialog.findViewById<TextView>(R.id.tvMsg)
        val logo = vDialog.findViewById<ImageView>(R.id.logo)
        // A null or empty title hides the title view; otherwise the title is parsed as HTML, like
        // the message.
        if (title.isNullOrEmpty()) {
            tvTitle.visibility = View.GONE
        } else {
            tvTitle.text = CommonUtil.toSpanned(title)
        }
        tvMsg.text = CommonUtil.toSpanned(message)
        // With no icon, the layout's own image stays.
        if (icon != null) {
            logo.setImageDrawable(icon)
        }
        vDialog.findViewById<View>(R.id.btnConfirm)
            .setOnClickListener(callback)
        dialog?.show()
    }


    /**
     * Same setup as showCustom but without a title or icon; the layout needs llBackground, tvMsg,
     * btnLeft and btnRight.
     */
    fun showTwoButton(
        context: Context,
        layout: Int,
        message: String,
        leftCallback: View.OnClickListener,
        rightCallback: View.OnClickListener
    ) {
        if (dialog == null) {
            dialog = AlertDialog.Builder(context, R.style.TransparentDialog).create()
        } else if (dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        dialog = AlertDialog.Builder(context, R.style.TransparentDialog).create()
        val vDialog = LayoutInflater.from(context).inflate(layout, null)
        val llBackground = vDialog.findViewById<LinearLayout>(R.id.llBackground)
        vDialog.isClickable = true
        llBackground.setBackgroundColor(Color.argb(230, 0, 38, 102))
        dialog?.setView(vDialog, 0, 0, 0, 0)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        dialog?.window?.setDimAmount(0.7f)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvMsg = vDialog.findViewById<TextView>(R.id.tvMsg)
        tvMsg.text = CommonUtil.toSpanned(message)
        vDialog.findViewById<View>(R.id.btnLeft)
            .setOnClickListener(leftCallback)
        vDialog.findViewById<View>(R.id.btnRight)
            .setOnClickListener(rightCallback)
        dialog?.show()
    }

    fun showTitledTwoButton(
        context: Context,
        layout: Int,
        title: String?,
        message: String,
        leftCallback: View.OnClickListener,
        rightCallback: View.OnClickListener
    ) {
        if (dialog == null) {
            dialog = AlertDialog.Builder(context, R.style.TransparentDialog).create()
        } else if (dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        dialog = AlertDialog.Builder(context, R.style.TransparentDialog).create()
        val vDialog = LayoutInflater.from(context).inflate(layout, null)
        val llBackground = vDialog.findViewById<LinearLayout>(R.id.llBackground)
        vDialog.isClickable = true
        llBackground.setBackgroundColor(Color.argb(230, 0, 38, 102))
        dialog?.setView(vDialog, 0, 0, 0, 0)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        dialog?.window?.setDimAmount(0.7f)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvTitle = vDialog.findViewById<TextView>(R.id.tvTitle)
        val tvMsg = vDialog.findViewById<TextView>(R.id.tvMsg)
        if (title.isNullOrEmpty()) {
            tvTitle.visibility = View.GONE
        } else {
            // Unlike showCustom, the title is set as plain text, so any HTML tags in it show
            // literally.
            tvTitle.text = title
        }
        tvMsg.text = CommonUtil.toSpanned(message)
        vDialog.findViewById<View>(R.id.btnLeft)
            .setOnClickListener(leftCallback)
        vDialog.findViewById<View>(R.id.btnRight)
            .setOnClickListener(rightCallback)
        dialog?.show()
    }
}
