package com.evdatra.app

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * UNIFIED NATIVE DESIGN SYSTEM B44 FIXED R1
 * Contract: LK24H_UNIFIED_NATIVE_DESIGN_SYSTEM_CONTRACT_V1
 */
class Lk24hScreenLayoutB44(context: Context) : LinearLayout(context) {
    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        // Each child is polished once, when it is added here. Views added later inside that child
        // are not revisited.
        child?.let(Lk24hNativeDesignSystemB44::polishTree)
    }
}
