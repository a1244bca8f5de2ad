/*
 * Listens for check changes on a profile toggle. It keeps the bound account and session objects
 * and forwards each change, with the button and new state, to
 * ProfileFragment.ProfileViewHolder.onHideRssChecked.
 */
package com.solvonex.memasik.fragment;

import android.widget.CompoundButton;

import com.solvonex.memasik.activity.BaseActivity;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.data.LoginData;

import app.api.mapper.ItemClickListener;
import storage.AppPreferences;

public final class ProfileToggleListener implements CompoundButton.OnCheckedChangeListener {
    
    public final ProfileFragment.ProfileViewHolder holder;
    
    public final BaseActivity activity;
    
    public final AppPreferences sessionManager;
    
    public final LoginData loginData;
    
    public final ItemClickListener actionHelper;
    
    /**
     * Fixed at construction, so a row rebound to another account needs a new listener.
     */
    public final AccountResponse account;
    
    public ProfileToggleListener(ProfileFragment.ProfileViewHolder holder, BaseActivity activity, AppPreferences sessionManager, LoginData loginData, ItemClickListener actionHelper, AccountResponse account) {
        
        this.holder = holder;
        this.activity = activity;
        this.sessionManager = sessionManager;
        this.loginData = loginData;
        this.actionHelper = actionHelper;
        this.account = account;
    }
    
    /**
     * CompoundButton calls this on a programmatic setChecked as well as on a user tap. Setting the
     * state while this listener is attached therefore also runs onHideRssChecked.
     */
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        ProfileFragment.ProfileViewHolder.onHideRssChecked( 
                holder,
                activity,
                sessionManager,
                loginData,
                actionHelper,
                account,
                button,
                checked
        );
    }
}
