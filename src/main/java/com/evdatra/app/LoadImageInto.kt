package com.evdatra.app

import android.graphics.BitmapFactory
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeLiveRoomActivity.loadImageInto(target: ImageView, resolved: String) {
    // The bytes are fetched on the IO dispatcher.
    val bytes = withContext(Dispatchers.IO) { requestBytes(resolved) }
    // Bỏ qua nếu view đã được gán sang ảnh khác trong lúc tải
    if (target.tag != resolved) return
    // Null or undecodable bytes give a null bitmap, which clears the view.
    val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    target.setImageBitmap(bitmap)
}
