/*
 * Orders LogbookEntry items by descending sortKey by swapping the arguments to compareValues; any
 * other element type fails the cast.
 */
package com.renlalio.trident.app.ui.logbook.view

import java.util.Comparator
import com.renlalio.trident.app.ui.logbook.model.LogbookEntry

class ReverseOrderComparator<T> : Comparator<T> {
    override fun compare(self: T, other: T): Int {
        return compareValues((other as LogbookEntry<*>).sortKey(), (self as LogbookEntry<*>).sortKey())
    }
}
