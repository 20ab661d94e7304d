/*
 * Gives a view pager a fixed list of onboarding fragments, and only the visible one is resumed.
 * instantiateItem writes each fragment it gets from the FragmentManager back into the list, so a
 * restored fragment replaces the instance that was passed in.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment

class PagerAdapter(
  fragmentManager: FragmentManager,
  private val fragments: MutableList<IntroBaseFragment>
) :
  FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

  override fun getItem(position: Int): IntroBaseFragment = fragments[position]

  /**
   * Returns null for an out-of-range position, where getItem would throw.
   */
  fun getNullableItem(position: Int): IntroBaseFragment? = fragments.getOrNull(position)

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    // A position past the end of the list gets a plain empty Fragment instead of an index error.
    return if (fragments.size > position) {
      val fragment = super.instantiateItem(container, position) as IntroBaseFragment
      fragments[position] = fragment
      fragment
    } else {
      Fragment()
    }
  }

  override fun getCount(): Int = fragments.size
}
