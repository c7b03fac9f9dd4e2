/*
 * Open base activity that gives subclasses the locale helper's per-activity language handling.
 */
package com.pelrinex.brainlinktune

import com.zeugmasolutions.localehelper.LocaleAwareCompatActivity

open class TuneBaseActivity : LocaleAwareCompatActivity() {

}
