package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Creates view models with the [InitializerEntry] registered for their class.
 * If several entries match, the last one is used.
 *
 * @see CreationExtras
 */
public class ViewModelFactory internal constructor(
    private vararg val initializers: InitializerEntry<*>
) : ViewModelProvider.Factory {
    public override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        @Suppress("UNCHECKED_CAST")
        var viewModel: T? = null
        // No early exit: every entry is checked, so a later match replaces an earlier result.
        initializers.forEach {
            if (it.clazz == modelClass) {
                // as? yields null on a type mismatch, which then fails the check below.
                viewModel = it.initializer(extras) as? T
            }
        }
        // Throws IllegalArgumentException when no entry produced a view model for the class.
        return requireNotNull(viewModel) {
            "No initializer set for given class ${modelClass.name}"
        }
    }
}
