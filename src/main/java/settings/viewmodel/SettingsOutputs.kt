package settings.viewmodel

import androidx.lifecycle.v_2

import app.settings.item.OptionState
import app.settings.item.Setting

/**
 * The Unit streams only signal a request and carry no value.
 */
interface SettingsOutputs {
    val data: v_2<ArrayList<Setting>>
    val helpRequested: v_2<Unit>
    val versionRequested: v_2<Unit>
    val biometricsRequested: v_2<Unit>
    val dialogSelection: v_2<OptionState>
}
