/*
 * Sums the byte sizes of the list; an empty list gives 0.
 */
package com.garrorel.app.utils

import java.util.ArrayList

fun ArrayList<FileUriInfo>.totalSize(): Long {
    var size = 0L
    forEach {
        size += it.size
    }
    return size
}
