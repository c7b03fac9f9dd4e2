// Stand-in for the TakePhoto library (not served by any registry): a taken image, as the picked file and
// its compressed copy (null when compression was not enabled).
package com.jph.takephoto.model

class TImage(var originalPath: String?, var compressPath: String?)

class TResult(val image: TImage)
