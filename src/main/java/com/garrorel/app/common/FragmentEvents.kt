/*
 * Groups event types for the event bus; each one passes its code to EventBus.Event and carries a
 * tab, a note's text or tags.
 */
package com.garrorel.app.common

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Tag
import com.garrorel.app.models.enums.BottomTab

/**
 * Class that contains main events for [BaseScreen] fragments.
 */
class FragmentEvents {
    class TabChanged(val tab: BottomTab, code: Any?) : EventBus.Event(code)

    class NoteUpdated(val note: String, val callback: () -> Unit, code: Any?) :
        EventBus.Event(
            code
        )

    class TagSelected(
        val tagList: List<Tag>,
        val callback: () -> Unit,
        code: Any?
    ) :
        EventBus.Event(code)

    /**
     * Unlike the other callbacks, this one takes the Tag as its argument.
     */
    class TagAdded(val tag: Tag, val callback: (Tag) -> Unit, code: Any?) :
        EventBus.Event(
            code
        )
}
