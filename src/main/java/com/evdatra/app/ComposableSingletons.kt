/*
 * Keeps fixed pieces of UI as shared static values. Five of them are RowScope lambdas that each
 * show one Vietnamese label. One is a ColumnScope lambda that draws a padded block of three texts.
 * Each is a val on an object, so every caller gets the same lambda instance, and @JvmField exposes
 * each one as a plain static field.
 */
package com.evdatra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    /**
     * The RowScope receiver lets these fit row-content slots. The lambdas never use the scope;
     * each only emits a Text.
     */
    @JvmField
    val lambda1: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "MỞ THIẾT BỊ & DỮ LIỆU")
    }

    @JvmField
    val lambda2: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "LỊCH SỬ NGOẠI TUYẾN")
    }

    @JvmField
    val lambda3: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "THÔNG BÁO ĐÃ LƯU")
    }

    @JvmField
    val lambda4: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "MỞ DRIVER OFFLINE")
    }

    @JvmField
    val lambda5: @Composable ColumnScope.() -> Unit = @Composable {
        // This nests its own Column inside the caller's column so the full width, 16 dp padding
        // and 5 dp gaps apply only to these three texts.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = "Các dịch vụ khác",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            
            Text(
                text = "Cộng đồng · Live · Tìm kiếm · các trang Web chưa có offline adapter",
                style = MaterialTheme.typography.bodyMedium,
            )
            
            // This marker string is set apart from the description only by its weight and fixed
            // color.
            Text(
                text = "REQUIRES_INTERNET",
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFFB45309),
            )
        }
    }

    @JvmField
    val lambda6: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "THỬ KẾT NỐI YOREN")
    }
}
