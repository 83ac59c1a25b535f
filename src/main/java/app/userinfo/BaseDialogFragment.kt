/*
 * Base dialog that hosts one child fragment in a fixed layout, with a toolbar and a size tied to
 * the window. Subclasses supply the child through createInnerFragment, adjust the toolbar in
 * setupToolbar and react to child back-stack changes in onBack. onViewCreated wires these up,
 * onStart and configuration changes resize the window, and findCachedView remembers view lookups
 * until the view is destroyed.
 */
package app.userinfo

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import alarmfilter.ViewIds
import com.siemens.siveillancevms.R

open class BaseDialogFragment : DialogFragment() {

    open fun createInnerFragment(): Fragment? = null

    open fun setupToolbar(toolbar: Toolbar) { }

    open fun onBack() { }

    private fun getWindowHeight(): Int {
        // From API 30 the height is the window bounds minus the top and bottom system bar insets,
        // or 0 when no insets are available; older versions use the height reported by the default
        // display's metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity?.windowManager?.currentWindowMetrics
            val insets = windowMetrics?.windowInsets
                ?.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())

            return insets?.let {
                windowMetrics!!.bounds.height() - it.top - it.bottom
            } ?: 0
        } else {
            val displayMetrics = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }
    }

    private fun getWindowWidth(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity?.windowManager?.currentWindowMetrics
            val insets = windowMetrics?.windowInsets
                ?.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())

            return insets?.let {
                windowMetrics!!.bounds.width() - it.left - it.right
            } ?: 0
        } else {
            val displayMetrics = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.base_dialog_fragment, container, false)
    }

    override fun onStart() {
        super.onStart()
        updateDialogSize()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onBack runs on every change to the child back stack, including the first add below,
        // since that add goes onto the back stack.
        getChildFragmentManager().addOnBackStackChangedListener(::onBack)
        val toolbar = findCachedView(ViewIds.dialogToolbar) as Toolbar
        setupToolbar(toolbar)
        // On recreation the child fragment manager restores the inner fragment, so it is only
        // added on a fresh start.
        if (savedInstanceState == null) {
            showInnerFragment()
        }
    }

    private fun showInnerFragment() {
        val innerFragment = createInnerFragment()
        if (innerFragment != null) {
            getChildFragmentManager().beginTransaction()
                .replace(R.id.dialogInnerFragmentHolder, innerFragment)
                .addToBackStack(null)
                .commit()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateDialogSize()
    }

    /**
     * Portrait uses 70% of the width and height, landscape 50% of the width and 90% of the height;
     * for example a 1080 × 2000 portrait window gives a 756 × 1400 dialog.
     */
    private fun updateDialogSize() {
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialog?.window?.setLayout(
                (0.7 * getWindowWidth()).toInt(),
                (0.7 * getWindowHeight()).toInt()
            )
        } else {
            dialog?.window?.setLayout(
                (0.5 * getWindowWidth()).toInt(),
                (0.9 * getWindowHeight()).toInt()
            )
        }
    }

    private val viewCache = mutableMapOf<Int, View>()

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    open fun clearViews() {
        viewCache.clear()
    }

    /**
     * A null view or a missing id returns null through the non-local return without caching it, so
     * a later call looks it up again; onDestroyView clears the cache so views from a destroyed
     * hierarchy are not returned.
     */
    open fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            view?.findViewById(id) ?: return null
        }
    }
}
