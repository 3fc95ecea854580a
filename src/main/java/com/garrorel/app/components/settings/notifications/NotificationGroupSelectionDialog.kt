package com.garrorel.app.components.settings.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.garrorel.app.R
import com.garrorel.app.core.BaseBottomSheetDialog

/**
 * Bottom sheet for choosing among four notification groups. The choice is returned to the listener
 * as one display string.
 */
class NotificationGroupSelectionDialog: BaseBottomSheetDialog() {

    // region Variables
    private var currentGroupsList: MutableList<String> = mutableListOf()
    /**
     * Set title and checkedGroups before the view is created. onViewCreated reads them only once.
     */
    var title: String = ""
    /**
     * Takes either a comma-separated list of checkbox labels, the all-groups string, or the
     * nowhere string.
     */
    var checkedGroups: String = ""
    var listener: NotificationSelectionDialogListener? = null
    // endregion

    // region Interfaces
    interface NotificationSelectionDialogListener {
        fun onNotificationGroupsSelected(groups: String)
    }
    // endregion

    // region Initialization
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_notifications_group_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set Title
        val dialogTitle = requireView().findViewById<TextView>(R.id.dialogNotificationsSelectionTitle)
        dialogTitle.text = title

        // parse current groups
        parseGroups(checkedGroups)

        // listen to any changes in groups selection
        val checkBoxPersonalOrders = requireView().findViewById<CheckBox>(R.id.checkboxPersonalOrder)
        // Listeners are attached after parseGroups. Otherwise the boxes checked while parsing
        // would add their labels to currentGroupsList a second time.
        setGroupCheckedChangeListener(checkBoxPersonalOrders)

        val checkBoxFirstLine = requireView().findViewById<CheckBox>(R.id.checkboxFirstLine)
        setGroupCheckedChangeListener(checkBoxFirstLine)

        val checkBoxPersonalGroup = requireView().findViewById<CheckBox>(R.id.checkboxPersonalGroup)
        setGroupCheckedChangeListener(checkBoxPersonalGroup)

        val checkBoxNotMasterBranches = requireView().findViewById<CheckBox>(R.id.checkboxNotMasterBranches)
        setGroupCheckedChangeListener(checkBoxNotMasterBranches)

        // set choose action
        val btnChoose = requireView().findViewById<TextView>(R.id.btnChooseNotifSelection)
        btnChoose.setOnClickListener {

            // No selection and all four selections map to fixed strings, so 4 must stay equal to
            // the number of checkboxes.
            if ( currentGroupsList.size == 0 ) {
                // The dialog is dismissed even when listener is null, and then the choice is lost.
                listener?.onNotificationGroupsSelected(getString(R.string.screen_notif_nowhere))
            }else if ( currentGroupsList.size == 4 ) {
                listener?.onNotificationGroupsSelected(getString(R.string.screen_notif_all_groups))
            }else {
                var currentGroupsCommaSeperated = ""

                // For example, ["A", "B"] builds "A, B, ", and substringBeforeLast(',') turns that
                // into "A, B".
                currentGroupsList.forEach { group ->
                    currentGroupsCommaSeperated += "$group, "
                }

                // remove last comma then pass the groups to the listener
                listener?.onNotificationGroupsSelected(currentGroupsCommaSeperated.substringBeforeLast(','))
            }

            // dismissing dialog
            dismissAllowingStateLoss()
        }

        // set cancel action
        val btnCancel = requireView().findViewById<TextView>(R.id.btnCancelNotifSelection)
        btnCancel.setOnClickListener {
            // Cancel never calls the listener, so the caller keeps its previous value.
            dismissAllowingStateLoss()
        }
    }
    // endregion

    // region Actions Methods
    /**
     * ## Parse current group names as a comma seperated and select the checkboxes for it.
     * @param chGroups String comma seperated Groups
     */
    private fun parseGroups(chGroups: String) {

        // check if chGroups lists one or more groups
        if ( chGroups.contains(',') || (chGroups.isNotEmpty() && chGroups != getString(R.string.screen_notif_all_groups) && chGroups != getString(R.string.screen_notif_nowhere)) ) {

            // set current list
            currentGroupsList = chGroups.split(',').map { it.trim() }.toMutableList()

            // get and enable checkboxes with the given setting
            val checkBoxPersonalOrders = requireView().findViewById<CheckBox>(R.id.checkboxPersonalOrder)
            val checkBoxFirstLine = requireView().findViewById<CheckBox>(R.id.checkboxFirstLine)
            val checkBoxPersonalGroup = requireView().findViewById<CheckBox>(R.id.checkboxPersonalGroup)
            val checkBoxNotMasterBranches = requireView().findViewById<CheckBox>(R.id.checkboxNotMasterBranches)

            // A box is checked when its label text occurs anywhere in chGroups, not only as a
            // whole entry.
            checkBoxPersonalOrders.isChecked = chGroups.contains(checkBoxPersonalOrders.text.toString())
            checkBoxFirstLine.isChecked = chGroups.contains(checkBoxFirstLine.text.toString())
            checkBoxPersonalGroup.isChecked = chGroups.contains(checkBoxPersonalGroup.text.toString())
            checkBoxNotMasterBranches.isChecked = chGroups.contains(checkBoxNotMasterBranches.text.toString())
        }else if ( chGroups == getString(R.string.screen_notif_all_groups) ) {

            // select all checkboxes
            toggleCheckboxes(true)

            // add all group names to currentList
            currentGroupsList.add(getString(R.string.screen_notif_personal_order))
            // These string resources must match the checkbox labels, or unchecking a box later
            // will not remove its entry.
            currentGroupsList.add(getString(R.string.screen_notif_first_line))
            currentGroupsList.add(getString(R.string.screen_notif_personal_group))
            currentGroupsList.add(getString(R.string.screen_notif_not_master_branches))

        }else if ( chGroups == getString(R.string.screen_notif_nowhere) ) {

            // unselect all checkboxes
            toggleCheckboxes(false)
        }
    }
    /**
     * ## set the checked state of all checkboxes with the given boolean.
     * @param bool true = checked - false = unchecked
     */
    private fun toggleCheckboxes(bool: Boolean) {
        // get checkboxes
        val checkBoxPersonalOrders = requireView().findViewById<CheckBox>(R.id.checkboxPersonalOrder)
        val checkBoxFirstLine = requireView().findViewById<CheckBox>(R.id.checkboxFirstLine)
        val checkBoxPersonalGroup = requireView().findViewById<CheckBox>(R.id.checkboxPersonalGroup)
        val checkBoxNotMasterBranches = requireView().findViewById<CheckBox>(R.id.checkboxNotMasterBranches)

        checkBoxPersonalOrders.isChecked = bool
        checkBoxFirstLine.isChecked = bool
        checkBoxPersonalGroup.isChecked = bool
        checkBoxNotMasterBranches.isChecked = bool
    }

    /**
     * ## listen to any check in any checkbox and add and remove it from currentGroupsList
     * @param checkBox CheckBox check box to add listener to changes
     */
    private fun setGroupCheckedChangeListener(checkBox: CheckBox) {
        // The list is kept in step with every check change, including changes made by
        // toggleCheckboxes once listeners exist.
        checkBox.setOnCheckedChangeListener { _, isChecked ->

            // if user didn't check the box then remove that group if exists from currentList
            if ( !isChecked ) {
                // Removes by exact label text and only once per uncheck.
                val unCheckedGroup = currentGroupsList.firstOrNull { it == checkBox.text.toString() }

                unCheckedGroup?.let {
                    currentGroupsList.remove(unCheckedGroup)
                }

            }else {
                // if user checked box then add the group to currentList
                currentGroupsList.add(checkBox.text.toString())
            }
        }
    }
    // endregion
}
