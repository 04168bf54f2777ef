/*
 * Draws a login screen that holds no state and hands every user action to its caller through four
 * callbacks: Google sign-in, Zalo sign-in, terms and privacy. The layout nests a full-screen grey
 * Box, a centred white Card of capped width and one vertical Column. Fixed Spacers set all the
 * vertical gaps in the Column. Each button calls its lambda directly, so the caller decides what a
 * tap does and can pass different lambdas on each recomposition.
 */
package com.evdatra.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Màn hình đăng nhập Yoren: Google, Zalo, điều khoản và chính sách.
@Composable
fun YorenLoginFirstScreenR617Fix17(
    onGoogle: () -> Unit,
    onZalo: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit
) {
    // Padding comes after background, so the grey fills the whole screen, including the 20dp side
    // margins that keep the card off the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6F8))
            .padding(horizontal = 20.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        // fillMaxWidth is followed by widthIn(max = 430.dp), so the card takes whichever is
        // smaller: the space left after padding or 430dp. A 360dp phone gets a 320dp card. An
        // 800dp tablet has 760dp of space, so its card is capped at 430dp and the Box centres it.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 430.dp),
            shape = RoundedCornerShape(26.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // Arrangement.Top stacks the children with no built-in gaps, so every gap below comes
            // from an explicit Spacer.
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // R.drawable.logo must exist at build time. Fit scales it to stay inside the 82dp
                // square without cropping or stretching.
                Image(
                    painter = painterResource(id = R.drawable.logo),
                    contentDescription = "Yoren",
                    modifier = Modifier.size(82.dp),
                    contentScale = ContentScale.Fit
                )

                Spacer(Modifier.height(12.dp))

                Text(
                    text = "Yoren",
                    color = Color(0xFF18181B),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = "Your Reliable Ecosystem Network",
                    color = Color(0xFF6B7280),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )

                // The 28dp gap is the largest in the column and sets the branding block apart from
                // the sign-in section.
                Spacer(Modifier.height(28.dp))

                Text(
                    text = "Đăng nhập",
                    color = Color(0xFF18181B),
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Spacer(Modifier.height(18.dp))

                // This button and the Zalo button share the 14dp shape, full width and 54dp
                // height, so they line up as a matching pair. This one keeps the theme's outlined
                // colours.
                OutlinedButton(
                    onClick = onGoogle,
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                ) {
                    // Button content is laid out in a Row, so the bold letter, the 10dp spacer and
                    // the label sit side by side.
                    Text("G", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(10.dp))
                    Text("Đăng nhập với Google", fontWeight = FontWeight.Medium)
                }

                Spacer(Modifier.height(12.dp))

                // Only the Zalo button overrides its colours, with a solid blue fill and white
                // content. This makes it look different from the outlined Google button above.
                Button(
                    onClick = onZalo,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF0068FF),
                        contentColor = Color.White
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                ) {
                    Text("Z", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(10.dp))
                    Text("Đăng nhập với Zalo", fontWeight = FontWeight.Medium)
                }

                Spacer(Modifier.height(24.dp))

                // This sentence continues into the two link buttons below it.
                Text(
                    text = "Bằng việc tiếp tục, bạn đồng ý với",
                    color = Color(0xFF6B7280),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )

                // Each TextButton is a separate child of the Column, so the terms and privacy
                // links are stacked vertically and each is centred.
                TextButton(
                    onClick = onTerms
                ) {
                    // The explicit colour overrides the content colour the TextButton would
                    // otherwise supply.
                    Text(
                        text = "Điều khoản sử dụng",
                        color = Color(0xFF009FFF),
                        fontWeight = FontWeight.Medium
                    )
                }

                TextButton(
                    onClick = onPrivacy
                ) {
                    Text(
                        text = "Chính sách bảo mật",
                        color = Color(0xFF009FFF),
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
