/*
 * A bottom sheet that lists contact types and reports the one the user taps. The instance factory
 * stores the listener and an optional subset of types. onViewCreated turns that list into
 * ContactTypeItem rows, leaving out types whose provider is empty, and sets up the RecyclerView. A
 * tap passes that row's ContactType to the listener and dismisses the sheet, while Cancel only
 * dismisses it.
 */
package com.garrorel.app.components.lead

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.core.BaseBottomSheetDialog
import com.garrorel.app.models.enums.ContactType

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration

class ContactTypeSelectionDialog : BaseBottomSheetDialog(), FlexibleAdapter.OnItemClickListener {
    private lateinit var contactTypesAdapter: FlexibleAdapter<ContactTypeItem>
    private var listener: ContactTypeSelectionListener?=null
    /**
     * This starts as every ContactType constant and is replaced only when the factory gets a
     * non-empty list.
     */
    private var availableTypeList= ContactType.values().toList()


    companion object{
        fun instance(listener: ContactTypeSelectionListener, availableTypeList: List<ContactType> = emptyList()): ContactTypeSelectionDialog{
            val instance= ContactTypeSelectionDialog()
            instance.listener=listener
            // An empty list keeps the full default, so passing emptyList() behaves the same as
            // leaving out the argument.
            if(availableTypeList.isNotEmpty()){
                instance.availableTypeList=availableTypeList
            }
            return instance
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_contact_type_selection,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Filtering happens here, so a type with an empty provider is never shown, even when it is
        // passed in explicitly. For example, three types where one has an empty provider give two
        // rows.
        contactTypesAdapter= FlexibleAdapter(availableTypeList
            .filter { it.provider.isNotEmpty() }.map { ContactTypeItem(it) },
            this, true)
        requireView().findViewById<RecyclerView>(R.id.list).also {
            it.adapter=contactTypesAdapter
            it.layoutManager=LinearLayoutManager(it.context)
            it.addItemDecoration(FlexibleItemDecoration(it.context)
                .withDivider(R.drawable.list_divider)
                .withDrawOver(true))
        }

        requireView().findViewById<TextView>(R.id.btnCancelDialog).apply {
            setOnClickListener { dismissAllowingStateLoss() }
        }
    }

    override fun onItemClick(view: View?, position: Int): Boolean {
        val selectedType=contactTypesAdapter.getItem(position)!!
        // The listener is null when the dialog was created without instance(); then a tap only
        // dismisses the sheet.
        listener?.onContactTypeSelected(selectedType.contactType)
        dismissAllowingStateLoss()
        return true
    }

    interface ContactTypeSelectionListener{
        fun onContactTypeSelected(contactType: ContactType)
    }

}
