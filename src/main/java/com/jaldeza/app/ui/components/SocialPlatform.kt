/*
 * Pairs each social platform with a display label and a brand color for rendering; WEB is the
 * catch-all link entry, shown as "Enlace" and colored with the theme's CatedralOrange.
 */
package com.jaldeza.app.ui.components

import androidx.compose.ui.graphics.Color
import com.jaldeza.app.ui.theme.CatedralOrange

enum class SocialPlatform(val label: String, val brandColor: Color) {
    FACEBOOK("Facebook", Color(0xFF1877F2)),
    INSTAGRAM("Instagram", Color(0xFFE4405F)),
    YOUTUBE("YouTube", Color(0xFFFF0000)),
    TIKTOK("TikTok", Color(0xFF00F2EA)),
    SPOTIFY("Spotify", Color(0xFF1DB954)),
    TWITTER("X", Color(0xFFE4E4E7)),
    SOUNDCLOUD("SoundCloud", Color(0xFFFF5500)),
    BANDCAMP("Bandcamp", Color(0xFF1DA0C3)),
    WHATSAPP("WhatsApp", Color(0xFF25D366)),
    WEB("Enlace", CatedralOrange)
}
