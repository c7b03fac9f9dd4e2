/*
 * Enumerates connection, authentication, time and data sync, upload, settings and reset states,
 * including several failure outcomes.
 */
package com.pelrinex.brainlinktune.manager

enum class ConnectState {
    OFF,
    READY,
    CONNECTFAILED,
    CONNECTED,
    DISCONNECTED,
    SYNCTIME,
    AUTHENTICATE,
    SYNCDATA,
    COMPLETE,
    AUTHENTICATEFAILED,

    UPLOADING,
    UPLOADFAILED,
    UPLOADDONE,

    NODATA,

    GETSETTING,
    SETSETTING,

    RESET,
    SYNCFAILED
}
