// Stand-in for the vivo push SDK (a push service, not served by any registry): the result listener.
package com.vivo.push

interface IPushActionListener {
    fun onStateChanged(state: Int)
}
