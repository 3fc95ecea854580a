/*
 * Declares the page contract: a fragment that can redraw itself from a StructureProfile.
 */
package com.garrorel.app.components.structure.profile.pages

import com.garrorel.app.core.ScreenFragment
import com.garrorel.app.models.data.StructureProfile

abstract class PageFragment : ScreenFragment() {

    abstract fun updateData(profile: StructureProfile)
}
