package com.evdatra.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalDeliveryCertificationActivityTest {
    @Test
    fun freshDeviceShowsNotEnoughSamples() {
        val activity = Robolectric.buildActivity(TerminalDeliveryCertificationActivityR615A5::class.java).setup().get()
        val texts = viewTexts(activity.window.decorView)
        assertTrue(texts.toString(), "Chứng nhận delivery đa thiết bị" in texts)
        assertTrue(texts.toString(), "Chưa đủ mẫu" in texts)
        assertTrue(texts.toString(), "0 mẫu" in texts)
    }
}
