// Stand-in for AdMob's banner view: a grey strip of banner height; no ad is fetched.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

class AdView(context: Context) : View(context) {
    override fun onMeasure(widthSpec: Int, heightSpec: Int) =
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), (50 * resources.displayMetrics.density).toInt())

    fun loadAd() = setBackgroundColor(Color.LTGRAY)
}
