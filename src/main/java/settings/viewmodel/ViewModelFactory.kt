package settings.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class ViewModelFactory<T>(private val creator: () -> T) : ViewModelProvider.Factory {
    /**
     * Returns creator()'s result for any requested class; modelClass is ignored.
     */
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM =
        creator() as VM
}
