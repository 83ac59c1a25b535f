package kotlinx.android.synthetic.main.button_with_loading.view

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.siemens.siveillancevms.R

/**
 * The views of the button_with_loading layout (and of layouts with the same ids), looked up in
 * the view they were inflated into.
 */
val View.button: Button
    get() = findViewById(R.id.button)

val View.progress_bar: ProgressBar
    get() = findViewById(R.id.progress_bar)
