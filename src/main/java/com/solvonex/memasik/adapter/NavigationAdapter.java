/*
 * Holds four HostFragment tabs built once from the stored account, and swaps the content inside
 * tabs 1 to 3 on login and logout instead of rebuilding the list. The AppPreferences created
 * during setup is kept, and putBundle takes the account for each page from it. A reflection
 * failure during setup stops adding tabs, which leaves getCount smaller.
 */
package com.solvonex.memasik.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvonex.memasik.fragment.HostFragment;
import com.solvonex.memasik.fragment.LoginFragment;
import com.solvonex.memasik.fragment.LoginNavigationFragment;
import com.solvonex.memasik.fragment.MessagesFragment;
import com.solvonex.memasik.fragment.NotificationsFragment;
import com.solvonex.memasik.fragment.ProfileFragment;
import com.solvonex.memasik.fragment.WallFragment;

import java.util.ArrayList;
import java.util.List;

import storage.AppPreferences;

/**
 * Four tabs: wall, then notifications, messages and profile for an account with a Firebase UID;
 * without one, login pages stand in those three places until replaceProfile swaps them.
 */
public class NavigationAdapter extends FragmentPagerAdapter {
	private List<HostFragment> tabs = new ArrayList<>();
	private Context context;
	private AppPreferences prefs;

	public NavigationAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
		initializeTabs();
	}

	private void initializeTabs(){
		try {
			AppPreferences prefs = new AppPreferences(context.getApplicationContext());
			// Must be set before any putBundle call below, since putBundle reads this.prefs.
			this.prefs = prefs;
			tabs.add(HostFragment.newInstance(WallFragment.class.newInstance()));
			// Logged in means an account exists and has a Firebase UID; the same test picks the
			// page for each of the three slots after the wall.
			if (prefs.getAccount() != null && prefs.getAccount().getFirebase_uid() != null){
				tabs.add(HostFragment.newInstance(NotificationsFragment.class.newInstance()));
			}else{
				tabs.add(HostFragment.newInstance(putBundle(LoginNavigationFragment.class.newInstance())));
			}
			if (prefs.getAccount() != null && prefs.getAccount().getFirebase_uid() != null){
				tabs.add(HostFragment.newInstance(MessagesFragment.class.newInstance()));
			}else{
				tabs.add(HostFragment.newInstance(LoginFragment.class.newInstance()));
			}
			if (prefs.getAccount() != null && prefs.getAccount().getFirebase_uid() != null){
				// The profile tab gets arguments on both the host and the ProfileFragment inside
				// it.
				tabs.add((HostFragment) putBundle(HostFragment.newInstance(putBundle(ProfileFragment.class.newInstance()))));
			}else{
				tabs.add(HostFragment.newInstance(LoginFragment.class.newInstance()));
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	private Fragment putBundle(Fragment fragment){
		// Each fragment passed here gets the stored account, with show_back and show_side_menu
		// both set to true.
		Bundle args = new Bundle();
		args.putSerializable("account", prefs.getAccount());
		args.putBoolean("show_back", true);
		args.putBoolean("show_side_menu", true);
		fragment.setArguments(args);
		return fragment;
	}

	public Fragment getFragmentFromHost(int pos){
		// Returns the content shown inside host pos; an empty list gives null, and an index past
		// the end throws.
		if (tabs != null && tabs.size() > 0){
			return tabs.get(pos).getHostedFragment();
		}
		return null;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = tabs.get(position);
		if (fragment == null){
			initializeTabs();
		}
		return tabs.get(position);
	}

	public void logoutProfile(){
		try {
			// Indices 1 to 3 assume all four tabs were built; tab 0, the wall, is left as it is.
			tabs.get(1).showFragment(LoginFragment.class.newInstance(), false);
			tabs.get(2).showFragment(LoginFragment.class.newInstance(), false);
			tabs.get(3).showFragment(LoginFragment.class.newInstance(), false);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}

	public void replaceProfile(){
		try {
			// The new pages take their account from the prefs kept at construction, through
			// putBundle.
			tabs.get(1).showFragment(putBundle(NotificationsFragment.class.newInstance()), false);
			tabs.get(2).showFragment(putBundle(MessagesFragment.class.newInstance()), false);
			tabs.get(3).showFragment(putBundle(ProfileFragment.class.newInstance()), false);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return tabs.size();
	}
}
