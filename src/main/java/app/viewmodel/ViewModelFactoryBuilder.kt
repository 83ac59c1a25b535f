/*
 * Collects initializer entries in call order and turns them into a ViewModelFactory; registering a
 * class twice keeps both entries.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.util.functions.Function1
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {
    private val initializers = mutableListOf<InitializerEntry<*>>()

    /**
     * add initializer for [clazz]
     */
    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: Function1<CreationExtras, T>
    ) {
        initializers.add(InitializerEntry(clazz.java, initializer))
    }

    /**
     * create [ViewModelFactory]
     */
    fun build(): ViewModelProvider.Factory {
        // Copies the list into a new array, so later addInitializer calls don't change an
        // already-built factory, which uses the last entry matching a class.
        return ViewModelFactory(*initializers.toTypedArray())
    }
}
