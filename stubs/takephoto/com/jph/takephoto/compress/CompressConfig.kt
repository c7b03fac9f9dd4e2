// Stand-in for the TakePhoto library (not served by any registry): the size (bytes) and the longer side
// (pixels) a picked image is compressed to.
package com.jph.takephoto.compress

import java.io.Serializable

class CompressConfig private constructor() : Serializable {
    var maxSize = 100 * 1024
        private set
    var maxPixel = 1200
        private set

    class Builder {
        private val config = CompressConfig()

        fun setMaxSize(maxSize: Int) = apply { config.maxSize = maxSize }

        fun setMaxPixel(maxPixel: Int) = apply { config.maxPixel = maxPixel }

        fun create() = config
    }
}
