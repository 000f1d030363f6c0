/*
 * Renders one settings-list item that lists upstream tools inside a single card, and the class
 * itself opens nothing. Each link's callback passes its argument straight to the openUrl function
 * supplied at construction. Because invoke extends LazyItemScope, it can only be called from
 * inside a lazy list item.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velsazo.ui.components.Material3Card
import com.velsazo.ui.components.Material3Divider

/**
 * 设置页「关于感谢的工具」卡片：列出上游工具的链接。
 */
internal class AboutInSettingsItem(private val openUrl: (String) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // 五个上游工具的链接，放在同一张 Material3Card 中，用 Material3Divider 分隔。
        Material3Card {
            // Call order sets the on-screen order, and a divider sits only between neighbours,
            // never after the last entry.
            link("unidbg", "github.com/example-user1/unidbg") { openUrl(it) }
            Material3Divider()
            link("Radare2", "github.com/radareorg/radare2") { openUrl(it) }
            Material3Divider()
            link("eDBG", "github.com/example-user2/eDBG") { openUrl(it) }
            Material3Divider()
            link("eBPFDexDumper-rs", "github.com/example-user3/eBPFDexDumper-rs") { openUrl(it) }
            Material3Divider()
            link("Blutter", "github.com/example-user4/blutter") { openUrl(it) }
        }
    }

}
