// Stand-in for androidx.media3 (a renderer, not rebuilt here): holds what it is given; nothing is drawn.
package androidx.media3.effect

import android.text.SpannableString

class StaticOverlaySettings private constructor(val backgroundFrameAnchor: Pair<Float, Float>, val overlayFrameAnchor: Pair<Float, Float>) {
    class Builder {
        private var backgroundFrameAnchor = 0f to 0f
        private var overlayFrameAnchor = 0f to 0f
        fun setBackgroundFrameAnchor(x: Float, y: Float) = apply { backgroundFrameAnchor = x to y }
        fun setOverlayFrameAnchor(x: Float, y: Float) = apply { overlayFrameAnchor = x to y }
        fun build() = StaticOverlaySettings(backgroundFrameAnchor, overlayFrameAnchor)
    }
}

class TextOverlay private constructor(val text: SpannableString, val settings: StaticOverlaySettings) {
    companion object {
        @JvmStatic
        fun createStaticTextOverlay(text: SpannableString, settings: StaticOverlaySettings) = TextOverlay(text, settings)
    }
}

/**
 * A plain holder; media3's OverlayEffect is a GlEffect whose shader program draws the overlays.
 */
class OverlayEffect(val overlays: List<TextOverlay>)
