/*
 * Builds one row per Setting for a settings list, choosing widgets and listeners by the setting's
 * type and sending user changes to the SettingsActions view model. getView inflates a new row on
 * every call instead of reusing convertView, so each row starts from default widget state. Each
 * type branch therefore sets up only the widgets it uses. Two hooks, one matched by title and one
 * by item id, add a clickable privacy-policy description and push-notification state. Their links
 * and dialogs are opened through the MainApplication.
 */
package app.ui.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.manager.createHolder
import app.settings.item.EditableSetting
import app.settings.item.OptionListSetting
import app.settings.item.PageOptionItem
import app.settings.item.PageOptionSetting
import app.settings.item.Setting
import app.settings.item.ToggleSetting
import app.ui.ViewUtils
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.uielements.IntervalSeekbar
import com.siemens.siveillancevms.R
import settings.viewmodel.SettingsActions

class SettingsAdapter(ctx: Context, values: Int, items: ArrayList<Setting>, val viewModel: SettingsActions) : ArrayAdapter<Setting?>(ctx, values, items) {

    private var app: MainApplication
    private val layoutResId: Int
    private val ctx: Context
    var items: ArrayList<Setting>

    init {
        this.ctx = ctx
        // Requires ctx to be an Activity whose application is a MainApplication; any other context
        // throws ClassCastException here.
        app = (ctx as Activity).application as MainApplication
        layoutResId = values
        this.items = items
    }

    private fun bindPrivacyLink(setting: Setting, item: TextView) {
        // The row is matched by comparing its title with the localized string, so this applies
        // only when both are identical in the current locale; the description is read as HTML, and
        // a null description shows as empty text.
        if (setting.title == ctx.getString(R.string.provide_usage_data)) {
            item.text = HtmlCompat.fromHtml(setting.description ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            item.contentDescription = "PrivacyLink"
            item.setOnClickListener {
                openUsagePolicy()
            }
        }
    }

    private fun openUsagePolicy() {
        val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(app.privacyLink))
        myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(myIntent)
    }

    private fun bindPushNotifications(setting: Setting, item: TextView, link: TextView, toggle: SwitchMaterial) {
        if (setting.itemId === R.string.push_notifications_title) {
            // When enabled, the description becomes HTML text holding the policy link, the
            // device-settings link is hidden and the toggle is fully usable. When disabled, a
            // summary and a link that opens a dialog are shown, and the toggle is made unclickable
            // and dimmed to half opacity.
            if (app.areNotificationsEnabled()) {
                val description = app.getString(
                    R.string.push_notifications_description,
                    app.privacyPolicyHtmlLink
                )
                item.text = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY)
                item.setOnClickListener {
                    openUsagePolicy()
                }
                link.visibility = View.GONE
                toggle.isClickable = true
                toggle.alpha = 1.0f
            } else {
                item.text = app.getString(R.string.push_notifications_disabled_summary)
                link.visibility = View.VISIBLE
                link.text = app.getString(R.string.push_notifications_go_to_device_setting)
                link.setOnClickListener {
                    showNotificationsDialog()
                }
                toggle.isClickable = false
                toggle.alpha = 0.5f
            }
        }

    }

    private fun showNotificationsDialog() {
        val holder = createHolder()
        // The positive button opens the system notification settings through MainApplication; the
        // negative button has no listener, so it only closes the dialog.
        val builder = ViewUtils.createDialogBuilder(ctx, -1)
            .setTitle(R.string.dlg_push_notifications_disabled_title)
            .setMessage(R.string.dlg_push_notifications_disabled_message)
            .setPositiveButton(R.string.dlg_push_notifications_disabled_settings_btn) { _, _ ->
                (ctx.applicationContext as MainApplication).openNotificationSettings()
            }
            .setNegativeButton(R.string.dlgSetBtn, null)
        holder.showBuilderInContext(builder, ctx)
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // convertView is ignored and a new row is inflated each time, which is why the ViewHolder
        // lint warning is suppressed; nothing set on an earlier row carries over.
        val rowView = inflater.inflate(R.layout.layout_settings_item, parent, false)
        val item = rowView.findViewById<TextView>(R.id.settings_title)
        val description = rowView.findViewById<TextView>(R.id.settings_description)
        val settingsTextLink = rowView.findViewById<TextView>(R.id.settings_text_link)
        val divider = rowView.findViewById<View>(R.id.separator)
        val switchButton = rowView.findViewById<SwitchMaterial>(R.id.settings_toggle_button)
        val seekBar = rowView.findViewById<IntervalSeekbar>(R.id.seekbar_intervals)
        val setting = items[position]
        rowView.contentDescription = setting.contentDescription
        item.text = setting.title

        // evaluate if it's a non-clickable section item
        if (setting.isSectionHeader) {
            // Section headers get a heading style, no divider and a cleared click listener, and
            // skip the description and all controls.
            item.setTextAppearance(R.style.SettingTitleTextStyle)
            divider.visibility = View.GONE
            rowView.setOnClickListener(null)
        } else {
            description.text = setting.description
            // Runs for every non-header row but changes only the usage-data row.
            bindPrivacyLink(setting, description)
            // evaluate if it's a toggle section item
            if (setting is ToggleSetting) {
                switchButton.visibility = View.VISIBLE
                // Checked state is set before the listener is attached, so binding does not report
                // a change to the view model.
                switchButton.isChecked = setting.toggled
                switchButton.setOnCheckedChangeListener { buttonView, isChecked ->
                    setting.toggled = isChecked
                    // setting.toggled is written first, so a redraw of this row, which rereads it,
                    // shows the switch as the user left it.
                    viewModel.setItemChecked(setting, setting.itemId, isChecked) }

                // Runs after the listener is set, so for push notifications it can still make the
                // switch unclickable when the device blocks notifications.
                bindPushNotifications(setting, description, settingsTextLink, switchButton)

            } else if (setting is PageOptionSetting) {
                // A PageOptionItem is shown inline as an interval slider, while any other
                // PageOptionSetting opens a picker when the row is tapped.
                if (setting is PageOptionItem) {
                    seekBar.visibility = View.VISIBLE
                    seekBar.setIntervals(setting.optionState.options)
                    // A null current value is passed as an empty string.
                    seekBar.setProgress(setting.optionState.value ?: "")
                    seekBar.setListener(object : IntervalSeekbar.OnIntervalSelectedListener {
                        override fun onIntervalSelected(i: String) {
                            // Only the setting key and the chosen interval are sent; the setting
                            // object itself is not updated here.
                            viewModel.updateItemValue(setting.key, i)
                        }
                    })
                } else {
                    // evaluate if it's a single option item
                    rowView.setOnClickListener {
                        viewModel.showPicker(setting, setting.itemId)
                    }
                }

            } else if (setting is OptionListSetting) {
                // evaluate if it's a multi option item
                seekBar.visibility = View.VISIBLE
                // The slider is locked while the switch is on; e.g. checked = true binds the
                // slider disabled with the switch shown on.
                seekBar.isEnabled = !setting.checked
                switchButton.visibility = View.VISIBLE
                seekBar.setIntervals(setting.options)
                seekBar.setProgress(setting.selectedOption)
                seekBar.setListener(object : IntervalSeekbar.OnIntervalSelectedListener {
                    override fun onIntervalSelected(i: String) {
                        // The choice is stored on the setting before the view model sees it, so a
                        // redrawn row restores the same slider position.
                        setting.selectedOption = i
                        viewModel.slidedTo(i, setting)
                    }
                })
                // Set before the change listener is attached, so binding does not call slidedTo.
                switchButton.isChecked = setting.checked
                switchButton.setOnCheckedChangeListener { buttonView, isChecked ->
                    seekBar.isEnabled = !isChecked
                    setting.checked = isChecked
                    // Turning the switch on and off pass different edge flags to slidedTo, each with
                    // no value.
                    if (isChecked) {
                        viewModel.slidedTo(currentItem = setting, highest = true)
                    } else {
                        viewModel.slidedTo(currentItem = setting, lowest = true)
                    }
                }
            } else if (setting is EditableSetting) {
                // Tapping does nothing when the setting has no value; otherwise that value is
                // passed to openPage.
                rowView.setOnClickListener { setting.value?.let { viewModel.openPage(it) } }
            }
        }
        return rowView
    }
}
