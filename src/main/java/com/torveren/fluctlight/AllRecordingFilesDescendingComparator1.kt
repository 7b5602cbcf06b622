/*
 * Sorts clip items newest first by comparing their modified values with the arguments swapped.
 */
package com.torveren.fluctlight

class AllRecordingFilesDescendingComparator1<T> : Comparator<Any> {
	override fun compare(o1: Any, o2: Any): Int {
		return compareValues(
			(o2 as MainActivity.ClipItem).modified,
			(o1 as MainActivity.ClipItem).modified
		)
	}
}
