/*
 * Restarts the follower search from the first page whenever the search field's text changes,
 * replacing the fragment's adapter list with the results.
 */
package com.solvonex.memasik.fragment;

import android.text.Editable;
import android.text.TextWatcher;

import com.solvonex.memasik.api.response.Follower;

import java.util.ArrayList;

class SearchTextWatcher implements TextWatcher {
    final FollowersFragment fragment;


    /**
     * Runs after every edit, so each keystroke sends a request. Offset and reachedEnd are reset on
     * the fragment, so later paging continues this search.
     */
    @Override
    public void afterTextChanged(Editable s) {
        fragment.offset = 0;
        fragment.reachedEnd = false;
        fragment.showProgress();
        fragment.loadFollowers(s.toString(), fragment.profileId, fragment.offset, followers -> applySearchResults((ArrayList<Follower>) followers));
    }

    /**
     * Results replace the whole list and hide the progress row.
     */
    private void applySearchResults(ArrayList followers) {
        fragment.adapter.setList(followers);
        fragment.adapter.setShowProgress(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    SearchTextWatcher(FollowersFragment followersFragment) {
        super();
        fragment = followersFragment;
    }
}
