/*
 * Serves a list of onboarding slides to a view pager. instantiateItem writes the instance returned
 * by the fragment manager back into the list, which may be a restored fragment rather than the one
 * passed in. Later getItem calls therefore address the live fragment. Positions past the end yield
 * a blank Fragment.
 */
package de.alvenor.videoapp.onboarding.presentation.view.questions.adapters

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment

class QAPagerAdapter(fragmentManager: FragmentManager, private val fragments: MutableList<IntroBaseFragment>) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {


    override fun getItem(position: Int): IntroBaseFragment {
        return fragments[position]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment =
            if (fragments.count() > position) (super.instantiateItem(container, position) as IntroBaseFragment).also { fragments[position] = it } else Fragment()
        return fragment
    }

    override fun getCount(): Int {
        return fragments.count()
    }
}
