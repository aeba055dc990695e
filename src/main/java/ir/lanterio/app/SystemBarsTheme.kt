/*
 * Colors the activity's window background and system bars from a CSS color string, falling back to
 * a light or dark default chosen by the system night mode. apply sends the string through parse,
 * then uses the result's luminance to pick light or dark bar icons. parse accepts rgb()/rgba()
 * forms, three- and eight-digit hex, or whatever Color.parseColor takes, and returns null
 * otherwise.
 */
package ir.lanterio.app

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import java.util.Locale

object SystemBarsTheme {
    private const val LIGHT = 0xFFF5F6F8.toInt()
    private const val DARK = 0xFF0E1014.toInt()
    /**
     * Only the first three channels are captured and any alpha is ignored, so "rgba(10, 20, 30,
     * 0.5)" gives opaque rgb(10, 20, 30).
     */
    private val rgb = Regex("""rgba?\(\s*(\d+)[,\s]+(\d+)[,\s]+(\d+)""")

    fun apply(activity: Activity, cssColor: String?) {
        val color = parse(cssColor) ?: systemDefault(activity)
        // Luminance above 0.5 means a light background, so the bars get dark icons.
        val light = ColorUtils.calculateLuminance(color) > .5
        val window = activity.window
        window.decorView.setBackgroundColor(color)
        // Bar colors are set directly only below Android 15; from then on only the decor
        // background and icon appearance are set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) legacyBars(activity, color)
        WindowCompat.getInsetsController(window, window.decorView).also {
            it.isAppearanceLightStatusBars = light
            it.isAppearanceLightNavigationBars = light
        }
    }

    @Suppress("DEPRECATION")
    private fun legacyBars(activity: Activity, color: Int) {
        activity.window.statusBarColor = color
        activity.window.navigationBarColor = color
    }

    private fun systemDefault(activity: Activity) =
        if (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        ) DARK else LIGHT

    fun parse(value: String?): Int? {
        // Null, empty or whitespace-only input yields null, so apply falls back to the default.
        val css = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (css.isEmpty()) return null
        rgb.find(css)?.let {
            return Color.rgb(
                it.groupValues[1].toInt().coerceIn(0, 255),
                it.groupValues[2].toInt().coerceIn(0, 255),
                it.groupValues[3].toInt().coerceIn(0, 255),
            )
        }
        // For example, "#abc" becomes "#aabbcc" and "#11223344" becomes "#44112233".
        val hex = when {
            Regex("#[0-9a-f]{3}").matches(css) ->
                "#" + css.drop(1).map { "$it$it" }.joinToString("")
            // CSS #RRGGBBAA becomes Android's #AARRGGBB
            Regex("#[0-9a-f]{8}").matches(css) -> "#${css.substring(7, 9)}${css.substring(1, 7)}"
            else -> css
        }
        return try {
            // Anything Color.parseColor rejects returns null rather than throwing.
            Color.parseColor(hex)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
