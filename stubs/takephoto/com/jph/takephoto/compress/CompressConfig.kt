// Stand-in for the TakePhoto library (not served by any registry): the size (bytes) a picked image is
// compressed to, and the longer side (pixels) it is scaled down to.
package com.jph.takephoto.compress

import java.io.Serializable

class CompressConfig private constructor() : Serializable {
    var maxSize = 100 * 1024
        private set
    val maxPixel = 1200

    class Builder {
        private val config = CompressConfig()

        fun setMaxSize(maxSize: Int) = apply { config.maxSize = maxSize }

        fun create() = config
    }
}
