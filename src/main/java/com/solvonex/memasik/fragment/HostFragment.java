/*
 * Hosts one child fragment in the R.id.hosted_fragment container and swaps it with child-fragment
 * replace transactions. A show request made before the host is added is parked in the pending
 * fields. It is shown by whichever comes first and finds the host added: one delayed retry, or
 * onCreateView. The pendingShow flag keeps the parked request from being shown twice.
 */
package com.solvonex.memasik.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solvonex.memasik.R;

public class HostFragment extends ImagePickerFragment {

    /**
     * Set only by newInstance. showFragment's parameter shadows this field, so later swaps never
     * change what getHostedFragment returns.
     */
    private Fragment hostedFragment;
    /**
     * True while a detached request waits; only showFragmentDelayed clears it, and only once the
     * host is added.
     */
    private boolean pendingShow = false;
    private Fragment pendingFragment;
    private boolean pendingAddToBackStack;

    public static HostFragment newInstance(Fragment hostedFragment) {
        HostFragment hostFragment = new HostFragment();
        hostFragment.hostedFragment = hostedFragment;
        return hostFragment;
    }

    public void showFragment(Fragment hostedFragment, boolean addToBackStack) {
        if (!isAdded()) {
            // not attached yet: keep the latest request and retry once after a short delay
            pendingFragment = hostedFragment;
            pendingAddToBackStack = addToBackStack;
            if (!pendingShow) {
                // Only the first call made while detached posts a retry; it shows the latest request.
                // If still detached then, the request is shown when the view is created.
                new Handler().postDelayed(() -> showFragmentDelayed(pendingFragment, pendingAddToBackStack), 800L);
            }
            pendingShow = true;
            return;
        }
        // Replace removes whatever child is in the container; with the back stack entry, Back
        // restores the previous child.
        if (addToBackStack) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.hosted_fragment, hostedFragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.hosted_fragment, hostedFragment)
                    .commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.host_fragment, container, false);
        // Shown without a back stack entry, so Back cannot pop the host to an empty container.
        if (hostedFragment != null) {
            showFragment(hostedFragment, false);
        }
        // Shows a request made while detached; the delayed retry then finds pendingShow false and
        // does nothing.
        if (pendingShow) {
            showFragmentDelayed(pendingFragment, pendingAddToBackStack);
        }
        return view;
    }

    private void showFragmentDelayed(Fragment hostedFragment, boolean addToBackStack) {
        if (pendingShow && isAdded()) {
            pendingShow = false;
            showFragment(hostedFragment, addToBackStack);
        }
    }

    public Fragment getHostedFragment() {
        return hostedFragment;
    }
}
