package com.zj.sitecamera.ui

// Falls back to name order when the base comparator sees a tie
class PhotoNameThenBy(private val baseComparator: Comparator<GalleryActivity.Photo>) : Comparator<GalleryActivity.Photo> {
    override fun compare(a: GalleryActivity.Photo, b: GalleryActivity.Photo): Int {
        val previousResult = baseComparator.compare(a, b)
        // Name is compared only on a tie, so any nonzero base result wins.
        return if (previousResult != 0) previousResult else compareValues(a.name, b.name)
    }
}
