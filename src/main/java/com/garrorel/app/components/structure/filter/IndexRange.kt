/*
 * Optional bounds for an index type, balanced SOP unless given.
 */
package com.garrorel.app.components.structure.filter

import com.garrorel.app.models.enums.IndexType

class IndexRange(
    var from: Int?,
    var to: Int?,
    var type: IndexType = IndexType.BALANCED_SOP
)
