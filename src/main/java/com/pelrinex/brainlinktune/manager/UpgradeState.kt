/*
 * Enumerates upgrade steps, plus a separate music sending, finish and success sequence.
 */
package com.pelrinex.brainlinktune.manager

enum class UpgradeState {
    PENGING,
    BEGIN,

    REQUEST,
    START,
    SENDING,
    FINISH,
    SUCCESS,

    MUSICSENDING,
    MUSICFINISH,
    MUSICSUCCESS
}
