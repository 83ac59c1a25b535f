/*
 * Gathers view ids as @JvmField properties of an object, so Java code reads each one as a static
 * field such as ViewIds.loginButton, with no getter and no instance. The values are read when the
 * object is first used, not inlined as compile-time constants, so Java cannot use them as switch
 * case labels. The entries are kept in alphabetical order of their names.
 */
package alarmfilter

import com.siemens.siveillancevms.R

/**
 * camelCase names for view ids: each one is the R.id entry of the same name in snake_case,
 * e.g. [welcomeImage] is R.id.welcome_image.
 */
object ViewIds {
    @JvmField val aboutContainer = R.id.about_container
    /**
     * Names starting with btn and with button are both in use: each entry follows the spelling of
     * its own id, not one prefix for all.
     */
    @JvmField val btnAddServer = R.id.btn_add_server
    @JvmField val btnEnroll = R.id.btn_enroll
    @JvmField val btnOpenDemoServer = R.id.btn_open_demo_server
    @JvmField val btnSkip = R.id.btn_skip
    @JvmField val buttonLoadingOverlay = R.id.button_loading_overlay
    @JvmField val camerasLabel = R.id.cameras_label
    @JvmField val camerasRow = R.id.cameras_row
    @JvmField val clearButton = R.id.clear_button
    @JvmField val consentAccept = R.id.consent_accept
    @JvmField val consentDecline = R.id.consent_decline
    @JvmField val consentLater = R.id.consent_later
    @JvmField val consentText = R.id.consent_text
    @JvmField val continueButton = R.id.continue_button
    @JvmField val coordinator = R.id.coordinator
    @JvmField val createBookmarkButton = R.id.create_bookmark_button
    @JvmField val detailsScrollView = R.id.details_scroll_view
    @JvmField val dialogToolbar = R.id.dialog_toolbar
    @JvmField val durationLabel = R.id.duration_label
    @JvmField val emptyStateLayout = R.id.empty_state_layout
    @JvmField val endTimeButton = R.id.end_time_button
    @JvmField val endTimeLabel = R.id.end_time_label
    @JvmField val externalLoginButton = R.id.external_login_button
    @JvmField val externalProvidersGroup = R.id.external_providers_group
    @JvmField val filtersScrollView = R.id.filters_scroll_view
    @JvmField val keywordInfoIcon = R.id.keyword_info_icon
    @JvmField val keywordInput = R.id.keyword_input
    @JvmField val labelText = R.id.label_text
    @JvmField val loginButton = R.id.login_button
    @JvmField val loginContainer = R.id.login_container
    /**
     * The password, server address, server name, server port and username fields each come as an
     * Input entry and a Layout entry, kept side by side by the alphabetical order.
     */
    @JvmField val passwordInput = R.id.password_input
    @JvmField val passwordLayout = R.id.password_layout
    @JvmField val progressIndicator = R.id.progress_indicator
    @JvmField val progressOverlay = R.id.progress_overlay
    @JvmField val protocolLayout = R.id.protocol_layout
    @JvmField val retryButton = R.id.retry_button
    @JvmField val saveButton = R.id.save_button
    @JvmField val serverAddressInput = R.id.server_address_input
    @JvmField val serverAddressLayout = R.id.server_address_layout
    @JvmField val serverNameInput = R.id.server_name_input
    @JvmField val serverNameLayout = R.id.server_name_layout
    @JvmField val serverPortInput = R.id.server_port_input
    @JvmField val serverPortLayout = R.id.server_port_layout
    @JvmField val settingsList = R.id.settings_list
    /**
     * Each field reads its id directly, so a renamed id breaks the build in this file, while Java
     * callers of the field still compile unchanged.
     */
    @JvmField val sourceItemCheck = R.id.source_item_check
    @JvmField val sourceItemIcon = R.id.source_item_icon
    @JvmField val sourceItemText = R.id.source_item_text
    @JvmField val startTimeButton = R.id.start_time_button
    @JvmField val startTimeLabel = R.id.start_time_label
    @JvmField val staySignedInSwitch = R.id.stay_signed_in_switch
    @JvmField val timeButton = R.id.time_button
    @JvmField val timeFilterCheckbox = R.id.time_filter_checkbox
    @JvmField val timeRangeGroup = R.id.time_range_group
    @JvmField val timeSpinner = R.id.time_spinner
    @JvmField val timeSpinnerRow = R.id.time_spinner_row
    @JvmField val timeText = R.id.time_text
    @JvmField val toolbar = R.id.toolbar
    @JvmField val typeSelectionView = R.id.type_selection_view
    @JvmField val unlockButton = R.id.unlock_button
    @JvmField val usernameInput = R.id.username_input
    @JvmField val usernameLayout = R.id.username_layout
    @JvmField val welcomeImage = R.id.welcome_image
    @JvmField val welcomeLogo = R.id.welcome_logo
    @JvmField val welcomeLogoHolder = R.id.welcome_logo_holder
    /**
     * This entry keeps the Scr and Msg of its id as they stand, only turned into camelCase.
     */
    @JvmField val welcomeScrWelcomeMsg = R.id.welcome_scr_welcome_msg
}
