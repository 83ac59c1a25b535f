/*
 * LiveData a settings screen observes: the settings list, Unit signals for help, version and
 * biometrics, and the option state for a picker.
 */
package settings.viewmodel

import androidx.lifecycle.MutableLiveData

import app.settings.item.OptionState
import app.settings.item.Setting

interface SettingsOutputs {
    val data: MutableLiveData<ArrayList<Setting>>
    val helpRequested: MutableLiveData<Unit>
    val versionRequested: MutableLiveData<Unit>
    val biometricsRequested: MutableLiveData<Unit>
    val dialogSelection: MutableLiveData<OptionState>
}
