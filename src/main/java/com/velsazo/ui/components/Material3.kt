/*
 * Shared Compose building blocks for list-style pages: a surface card, an inset divider, a list
 * row with optional icon, supporting text and trailing slot, and a page scaffold whose first lazy
 * item is a header. Section titles, an empty state and a tinted badge complete the set. Every
 * color comes from MaterialTheme.colorScheme, so the pieces follow the active theme. The
 * horizontal insets are meant to line up: rows and dividers use 18 dp, section titles 22 dp, and
 * cards keep a 16 dp margin around themselves.
 */
package com.velsazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A rounded surface card holding a column of rows. */
@Composable
fun Material3Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        content = content,
    )
}

/**
 * The 18 dp inset matches Material3ListItem's horizontal padding, so dividers line up with the row
 * content.
 */
@Composable
fun Material3Divider() = HorizontalDivider(Modifier.padding(horizontal = 18.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline)

/**
 * One row: an optional rounded icon tile, a one-line headline with up to three lines of supporting
 * text, and an optional trailing slot such as a badge or switch.
 */
@Composable
fun Material3ListItem(
    headline: String,
    supporting: String? = null,
    leadingIcon: ImageVector? = null,
    iconTint: Color = Color.Unspecified,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // clickable is applied before padding, so the padded area is part of the tap target. With no
    // onClick the row gets no click handling or ripple.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                // Color.Unspecified is the default and means the theme's primary color is used.
                Icon(leadingIcon, null, Modifier.size(20.dp), tint = if (iconTint == Color.Unspecified) MaterialTheme.colorScheme.primary else iconTint)
            }
            Spacer(Modifier.width(14.dp))
        }
        // weight(1f) gives the text the remaining width, which pushes the trailing content to the
        // right edge and makes long text ellipsize instead of crowding it.
        Column(Modifier.weight(1f)) {
            Text(headline, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Null and empty supporting text both leave the second line out.
            if (!supporting.isNullOrEmpty()) Text(supporting, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        if (trailing != null) { Spacer(Modifier.width(8.dp)); trailing() }
    }
}

/** A page: header with title/subtitle (and back button when onBack is set) followed by the lazy content. */
@Composable
fun Material3ListScaffold(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    content: LazyListScope.() -> Unit,
) {
    // The 4 dp spacing applies between every item, the header included.
    LazyColumn(
        modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The header is the first lazy item, so it scrolls away with the content.
        item { Material3Header(title, subtitle, onBack) }
        content()
    }
}

@Composable
fun Material3Header(title: String, subtitle: String? = null, onBack: (() -> Unit)? = null) {
    // With a back button the start padding drops to 4 dp, because the IconButton's own touch area
    // provides the indent.
    Row(Modifier.fillMaxWidth().padding(start = if (onBack == null) 20.dp else 4.dp, end = 20.dp, top = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The content description gives screen readers a label for the back button.
        if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
        Column {
            Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}

/**
 * The 22 dp inset places the title just inside the cards' 16 dp outer margin, close to where row
 * content starts.
 */
@Composable
fun Material3SectionTitle(text: String) =
    Text(text, Modifier.padding(start = 22.dp, end = 22.dp, top = 10.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium)

/**
 * Centered placeholder for an empty list. Every part uses onSurfaceVariant so it reads as
 * secondary text.
 */
@Composable
fun Material3EmptyState(icon: ImageVector, title: String, subtitle: String? = null) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(10.dp))
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        // A null or empty subtitle is left out.
        if (!subtitle.isNullOrEmpty()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

/**
 * The default color is read from the theme, which works because a composable's default arguments
 * are evaluated during composition.
 */
@Composable
fun Material3Badge(text: String, color: Color = MaterialTheme.colorScheme.primary) {
    // Clip comes before background so the 12% alpha tint fills only the rounded shape, while the
    // text keeps the full-strength color.
    Text(text, Modifier.clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 2.dp), color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium)
}
