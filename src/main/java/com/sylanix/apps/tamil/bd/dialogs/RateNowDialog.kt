/*
 * Binds the rating dialog's now, later and never buttons to the caller's actions, each closing the
 * dialog first.
 */
package com.sylanix.apps.tamil.bd.dialogs

import android.app.Activity
import com.sylanix.apps.tamil.bd.databinding.DialogRateNowBinding

class RateNowDialog(activity: Activity, private val binding: DialogRateNowBinding) : BindingDialog(activity, binding.root) {
    fun setDialog(rate: () -> Unit, later: () -> Unit, never: () -> Unit) {
        binding.btnRateNow.closeThen(rate)
        binding.btnRateLater.closeThen(later)
        binding.btnRateNever.closeThen(never)
    }
}
