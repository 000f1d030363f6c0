/*
 * Builds the floating-ball settings card: an icon, a title and subtitle, a switch that turns the
 * floating ball on or off, and an optional tip line below. The caller owns the switch state and
 * the tip text as MutableState values. The switch reads floatingBall, and its callback writes both
 * states back, so the caller's state is the only source of what is shown. Turning the ball on
 * first checks overlay permission through FloatingBallController and only then calls enable;
 * turning it off calls disable directly.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsazo.floatball.FloatingBallController
import com.velsazo.mcp.R2AIConfig
import com.velsazo.ui.components.Material3Divider

@Composable
internal fun ColumnScope.FloatingBallCardContent(
    context: Context,
    floatingBall: MutableState<Boolean>,
    floatingTip: MutableState<String>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.RadioButtonChecked,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.size(14.dp))
        // Weight 1f lets the text column take all leftover width, which pushes the switch to the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Nexus 悬浮球",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "快速开关 MCP，并在后台保活服务",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }

        // The callback is rebuilt only when context changes. The two MutableState objects it
        // writes to are the ones captured when it was last built.
        val onCheckedChange: (Boolean) -> Unit = remember(context) {
            { enabled: Boolean ->
                if (enabled) {
                    // Without overlay permission, the switch is forced back off and the persisted
                    // R2AIConfig flag is cleared. Then the system permission screen is opened.
                    // runCatching keeps a failed startActivity from crashing the UI, and the user
                    // has to toggle again after granting permission.
                    if (!FloatingBallController.canDrawOverlays(context)) {
                        floatingTip.value = "请先授予悬浮窗权限"
                        floatingBall.value = false
                        R2AIConfig.isFloatingBallEnabled = false
                        runCatching {
                            context.startActivity(FloatingBallController.overlayPermissionIntent(context))
                        }
                    } else {
                        val enable = FloatingBallController.enable(context)
                        // The switch shows the real result of enable, so a failed enable leaves it
                        // off and sets the failure tip.
                        floatingBall.value = enable
                        floatingTip.value = if (enable) "悬浮球已开启，后台保活生效" else "悬浮球开启失败"
                    }
                } else {
                    // The off path has no permission check. It always clears the state and sets
                    // the closed tip.
                    FloatingBallController.disable(context)
                    floatingBall.value = false
                    floatingTip.value = "悬浮球已关闭"
                }
            }
        }

        // The switch is controlled: it moves only after the callback writes floatingBall.
        Switch(
            checked = floatingBall.value,
            onCheckedChange = onCheckedChange,
        )
    }

    // The divider and tip appear only when the tip has non-whitespace text, so an empty initial
    // tip shows nothing below the row.
    if (floatingTip.value.isNotBlank()) {
        Material3Divider()
        Text(
            text = floatingTip.value,
            modifier = Modifier.padding(18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}
