package com.garrorel.app.components.files

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.backend.BackendFiles
import com.garrorel.app.core.DataScreen
import com.garrorel.app.utils.Files

import eu.davidea.flexibleadapter.FlexibleAdapter

import java.util.LinkedList

/**
 * File storage: lists the sections of one folder, starting at the root. A folder opens in place,
 * a link opens in a browser and a file is fetched into the cache and handed to a viewer.
 */
class FilesScreen : DataScreen() {

    private val adapter = FlexibleAdapter<FilesHolder>(mutableListOf())

    /**
     * Ids of the folders opened from the root, the shown one last; empty means the root.
     */
    private val sections = LinkedList<Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.screen_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener { back() }
        requireView().findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@FilesScreen.adapter
        }
        setClosable(true)
        getItems()
    }

    private fun getItems() {
        async(backend.files.list(sections.peekLast()), { setItems(it) })
    }

    private fun setItems(content: List<BackendFiles.Section>) {
        adapter.updateDataSet(content.map { FilesHolder(it) { section -> onClick(section) } })
    }

    private fun onClick(section: BackendFiles.Section) {
        when (section.contentType) {
            null -> {
                sections.add(section.id)
                getItems()
            }
            BackendFiles.ContentType.URL -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(section.link)))
            // The cached copy keeps the link's file name, so its extension gives the MIME type.
            else -> async({
                Files.open(section.link, Uri.parse(section.link).lastPathSegment ?: section.name, requireContext())
            }, { startActivity(it) })
        }
    }

    /**
     * Goes up one folder; from the root it closes the screen.
     */
    override fun back() {
        if (sections.isEmpty()) {
            super.back()
        } else {
            sections.removeLast()
            getItems()
        }
    }
}
