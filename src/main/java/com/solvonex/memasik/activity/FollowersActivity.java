/*
 * Shows the followers and following lists of the account from the "account" extra in a two-tab
 * pager, with the counts in the tab titles. Counts start from the account object and are fetched
 * again on every onResume by two independent requests, each of which replaces only its own count.
 * The latest counts are returned as result extras when the user goes back.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.FollowersPagerAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.SubsResponse;
import com.solvonex.memasik.view.TabView;

import storage.AppPreferences;

public class FollowersActivity extends BaseActivity {

    TabView tabView;
    long followingCount;
    long followersCount;
    AccountResponse account;
    AppPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);
        TextView tvTitle = findViewById(R.id.tv_title);
        ViewPager viewPager = findViewById(R.id.follow_view_pager);
        View back = findViewById(R.id.follow_back);
        tabView = findViewById(R.id.follow_tabview);
        prefs = new AppPreferences(FollowersActivity.this);
        back.setOnClickListener(view -> {
            onBackPressed();
        });
        account = (AccountResponse) getIntent().getSerializableExtra("account");
        // The "selected" index, 0 by default, chooses both the highlighted tab and the pager page.
        int selected = getIntent().getIntExtra("selected", 0);

        if (account != null) {
            followersCount = account.getFollowers();
            followingCount = account.getFollowing();
            setCounts(followersCount, followingCount);
        } else {
            // Without an account the tabs get plain titles without counts.
            tabView.setTabs(getString(R.string.Followers), getResources().getString(R.string.Following));

        }
        tabView.selectTab(selected);
        tabView.setupPager(viewPager);
        RelativeLayout rootView = findViewById(R.id.follow_root);
        setupProgress(rootView);
        tvTitle.setText(account.getNickname());
        viewPager.setAdapter(new FollowersPagerAdapter(getSupportFragmentManager(), account.getId()));
        viewPager.setCurrentItem(selected);
        // A limit of 2 keeps both pages in memory when switching tabs.
        viewPager.setOffscreenPageLimit(2);

    }


    @Override
    protected void onResume() {
        // The counts are re-fetched each time the screen comes back into view.
        loadSubscriptions();
        super.onResume();
    }

    private void loadSubscriptions() {
        // Each request asks for 10 entries from offset 0, but only totalCount is used; errors are
        // ignored, so the previous count stays.
        getRequestManager().getFollowing(prefs.getAccount().getToken(), account.getId(), null,
                false, 10, 0, new LogResponseListener() {
                    @Override
                    public void response(String result) {

                        SubsResponse followingResponse = new Gson()
                                .fromJson(result, SubsResponse.class);
                        // The new following total replaces its count, and the followers count is
                        // kept from the field.
                        setCounts(followersCount, followingResponse.getTotalCount());
                    }
                }, new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {

                    }
                });


        getRequestManager().getFollowers(prefs.getAccount().getToken(), account.getId(), null,
                false, 10, 0, new LogResponseListener() {
                            @Override
                            public void response(String result) {

                                SubsResponse assetResponse = new Gson()
                                        .fromJson(result, SubsResponse.class);
                                setCounts(assetResponse.getTotalCount(), followingCount);
                            }
                        },
                new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {

                    }
                });
    }

    /**
     * Stores the counts so that back returns them. Each title is the number, a space, then the
     * localized label.
     */
    private void setCounts(long followers, long following) {
        followersCount = followers;
        followingCount = following;
        tabView.setCurrentTabs(followers+" "+getString(R.string.Followers),
                following+" " +getResources().getString(R.string.Following));
    }

    /**
     * Adds a delta to the following count; a negative value lowers it, so 5 with -1 gives 4.
     */
    public void addFollowing(long count) {
        followingCount = followingCount + count;
        setCounts(followersCount, followingCount);
    }

    @Override
    public void onBackPressed() {
        // Returns both counts as long extras "followers" and "following" with RESULT_OK.
        setResult(RESULT_OK, new Intent()
                .putExtra("followers",followersCount)
                .putExtra("following", followingCount));
        super.onBackPressed();
    }
}
