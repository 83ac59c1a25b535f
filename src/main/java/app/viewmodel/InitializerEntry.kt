package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import app.util.functions.Function1

/**
 * Pairs a view model class with the initializer that creates it.
 */
class InitializerEntry<T : ViewModel>(
    val clazz: Class<T>,
    val initializer: Function1<CreationExtras, T>
)
