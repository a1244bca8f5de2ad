package adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.library.LibraryFragment
import editor.library.LibrarySearchFragment
import gallery.GalleryPickerFragment

/** The pages of the editor's picker: 0 the template library, 1 the device photos, 2 the favourites. */
class EditorPagerAdapter(activity: FragmentActivity, private val pageCount: Int) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = pageCount

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> LibrarySearchFragment.newInstance()
        1 -> GalleryPickerFragment()
        else -> LibraryFragment.create()
    }
}
