// Stand-in for the SnappyDB library (served, but its natives load only on Android): the exception
// every DB call raises, e.g. when a key is missing.
package com.snappydb

class SnappydbException(message: String) : Exception(message)
