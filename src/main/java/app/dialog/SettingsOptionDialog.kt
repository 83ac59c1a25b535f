/*
 * A Dialog that shows an OptionState as a title, a description and one radio button per option,
 * and passes the chosen text to OptionSelectedCallback when OK is pressed. setupPage must run
 * before the dialog is shown, because it inflates the layout, builds the buttons and attaches the
 * listeners. Cancel and OK both dismiss the dialog.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.settings.item.OptionState
import com.siemens.siveillancevms.R

class SettingsOptionDialog(ctx: Context) : Dialog(ctx) {
    private val context = ctx
    /**
     * Set only from the checked-change listener, so it starts empty and changes only when the user
     * picks a button.
     */
    private var selectedValue = ""

    // this function will be invoked when there is list change
    private fun onOptionChecked(radioGroup: RadioGroup, id: Int) {
        val rb = radioGroup.findViewById<View>(id) as RadioButton
        selectedValue = rb.text.toString()
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun onOkClicked(optCallback: OptionSelectedCallback, view: View) {
        optCallback.onOptionSelected(selectedValue)
        dismiss()
    }

    fun setupPage(page: OptionState, optCallback: OptionSelectedCallback): Dialog {
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.settings_option_dialog)

        this.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        this.setCancelable(true)

        val titleTextView: TextView = this.findViewById(R.id.settings_option_title)
        val descrTextView: TextView = this.findViewById(R.id.settings_option_description)
        val rbGrp: RadioGroup = this.findViewById(R.id.settings_option_radio_grp)
        val cancelBtn: Button = this.findViewById(R.id.settings_option_cancel_btn)
        val okBtn: Button = this.findViewById(R.id.settings_option_ok_btn)

        titleTextView.text = page.title
        descrTextView.text = page.description

        rbGrp.check(0)

        for (index in 0 until page.options.size) {
            val rb = RadioButton(context)
            rb.text = page.options[index]
            // Preselects the option whose text equals page.value. The group listener is attached
            // only after the loop, so this does not set selectedValue.
            if (page.options[index] == page.value) {
                // default selection
                rb.isChecked = true
            }
            // The index is used as the id so that onOptionChecked can find the button by the id
            // the group reports; the third option, for example, gets id 2.
            rb.id = index

            // keep the position of radio button
            rb.contentDescription = index.toString()

            rbGrp.addView(rb)
        }

        rbGrp.setOnCheckedChangeListener { radioGroup, id -> onOptionChecked(radioGroup, id) }
        cancelBtn.setOnClickListener { view -> onCancelClicked(view) }
        okBtn.setOnClickListener { view -> onOkClicked(optCallback, view) }

        return this
    }

    public interface OptionSelectedCallback {
        fun onOptionSelected(selectedValue: String)
    }
}
