// Stand-in for the TakePhoto library (not served by any registry): a taken image, as its compressed copy.
package com.jph.takephoto.model

class TImage(val compressPath: String)

class TResult(val image: TImage)
