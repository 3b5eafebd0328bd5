package com.zj.sitecamera.ui

// Orders photos newest first by capture time
class PhotoTakenDescending : Comparator<GalleryActivity.Photo> {
    override fun compare(a: GalleryActivity.Photo, b: GalleryActivity.Photo): Int {
        // Swapping b and a reverses the order, so larger taken values come first.
        return compareValues(b.taken, a.taken)
    }
}
