/*
 * Wraps a preset with its UI flags and, on construction, derives a localized label and an offset
 * from the exact preset text.
 */
package com.pelrinex.brainlinktune.model

import android.content.Context
import com.pelrinex.brainlinktune.R

data class PresetModel(var imageResource: Int, var text: String, var defaultEnable: Boolean, var switchEnable: Boolean, var switchChecked: Boolean, val context: Context) {
    /**
     * Stays empty when the text matches none of the known presets.
     */
    var displayText: String = ""
    /**
     * Is 0 both for unmatched text and for the low-energy music preset, so 0 alone does not
     * identify a preset.
     */
    var offset:Int = 0
    init {
        // Matches exact Chinese preset names; any other text keeps the defaults.
        when (this.text) {
            "番茄钟" -> {
                displayText = context.resources.getString(R.string.tomatomode)
                offset = 1
            }
            "静默" -> {
                displayText = context.resources.getString(R.string.silencemode)
                offset = 2
            }
            "走神检测" -> {
                displayText = context.resources.getString(R.string.distractionpreset)
                offset = 3
            }
            "冥想" -> {
                displayText = context.resources.getString(R.string.meditationmode)
                offset = 4
            }
            "软件直连" -> {
                displayText = context.getString(R.string.softwarepreset)
                offset = 5
            }
            "低功耗音乐" -> {
                displayText = context.resources.getString(R.string.lowenergy)
                offset = 0
            }
            else -> {
            }
        }
    }
}
