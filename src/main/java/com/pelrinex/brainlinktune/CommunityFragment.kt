/*
 * Inflates one fixed layout for the tab and keeps no state, listeners or data of its own.
 */
package com.pelrinex.brainlinktune

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

/**
 * Second tab of MainActivity: its own plain page.
 */
class CommunityFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_community, container, false)
    }
}
