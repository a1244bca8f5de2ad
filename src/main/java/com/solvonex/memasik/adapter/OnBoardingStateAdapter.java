/*
 * Serves a caller-supplied list of fragment instances to ViewPager2, one page per element, and
 * returns the same instance each time its position is requested. The unchecked cast only
 * reinterprets the list reference.
 */
package com.solvonex.memasik.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public final class OnBoardingStateAdapter extends FragmentStateAdapter {

    private final List<Fragment> fragmentList;

    public OnBoardingStateAdapter(List<? extends Fragment> list, FragmentManager fm, Lifecycle lifecycle) {
        super(fm, lifecycle);
        fragmentList = (List<Fragment>) list;
    }

    @Override
    public Fragment createFragment(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getItemCount() {
        return fragmentList.size();
    }
}
