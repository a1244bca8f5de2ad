/*
 * Hosts a profile screen. It reads an account, a nickname and a donate flag from the launching
 * intent, adds a banner ad, and then places ProfileFragment with those three values as its
 * arguments. When the intent brings neither an account nor a nickname, the account is first
 * fetched with the stored token, and the fragment appears only once that response arrives. The
 * banner is requested only while the base feature preference is off, and it is destroyed together
 * with the activity.
 */
package com.solvonex.memasik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.UserN;
import com.solvonex.memasik.fragment.ProfileFragment;

import app.api.mapper.NetworkErrorHandler;

/**
 * An activity for showing user profile with usage
 * {@link ProfileFragment ProfileFragment}.
 */
public class ProfileFragmentActivity extends BaseActivity {

	/**
	 * Set only from "accountN" when the intent has no "account" extra, and read only for its id in
	 * the detail request.
	 */
	private UserN userAccount;
	private String nickname;
	/**
	 * Comes either from the intent or from the detail response. It is handed to the fragment as
	 * "account" and stays null when only a nickname was given.
	 */
	private AccountResponse account;
	private boolean openDonate;
	String bannerAdUnitId = "memasik_android_banner_profile";
	private AdView adView;

	/**
	 * Builds the banner in code and adds it at full width and wrapped height to the rl_ads
	 * container, so the container must exist in activity_fragment.
	 */
	private void loadBannerAd() {

		RelativeLayout rlBannerContainer = (RelativeLayout)findViewById(R.id.rl_ads);
		adView = new AdView(this);

		adView.setAdSize(AdSize.BANNER);

		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");


		RelativeLayout.LayoutParams adParams =
				new  RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

		rlBannerContainer.addView(adView, adParams);

		// The request is made only while the base feature is off; otherwise the banner is hidden
		// at once and never loads.
		if (!prefs.isBaseFeatureEnabled()) {
			AdRequest adRequest =
					new AdRequest.Builder().build();

			if (!adView.isLoading()) {
				adView.loadAd(adRequest);
			}
		} else {
			adView.setVisibility(View.GONE);
		}

		// The banner becomes visible only once an ad arrives and is hidden again if loading fails.
		adView.setAdListener(
				new AdListener() {
					@Override
					public void onAdLoaded() {
						adView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAdFailedToLoad(LoadAdError adError) {
						adView.setVisibility(View.GONE);
					}
				});

	}

	/**
	 * Shows profile using
	 * {@link ProfileFragment ProfileFragment} fragment.
	 */
	private void showProfileFragment() {
		// Skips the transaction when the activity is already finishing, which can happen when the
		// detail response returns after the user has left.
		if (!isFinishing()) {
			try {
				// Create a new Fragment to be placed in the activity layout
				ProfileFragment profileFragment
						= ProfileFragment.class.newInstance();
				Bundle bundle = new Bundle();
				bundle.putSerializable("account", account);
				bundle.putString("nickname", nickname);
				bundle.putBoolean("open_donate", openDonate);
				profileFragment.setArguments(bundle);
				// commitAllowingStateLoss lets the replace go through even after state was saved,
				// for example when the network reply lands after onStop.
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_layout, profileFragment).commitAllowingStateLoss();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		// The "account" extra wins; "accountN" is read only when it is absent.
		if (getIntent().hasExtra("account")) {
			account = (AccountResponse) getIntent().getSerializableExtra("account");
		} else {
			userAccount = (UserN) getIntent().getSerializableExtra("accountN");
		}
		nickname = getIntent().getStringExtra("nickname");
		openDonate = getIntent().getBooleanExtra("open_donate", false);
		loadBannerAd();
		// Details are fetched only when neither an account nor a nickname came in. That path needs
		// userAccount's id, so the intent must then carry "accountN". A failed fetch shows the
		// error toast, and no fragment.
		if (account == null && nickname == null) {
			getRequestManager().getAccountDetails(userAccount.getId(), prefs.getAccount().getToken(),
					new LogListener<AccountResponse>(AccountResponse.class) {

						@Override
						public void response(AccountResponse response) {
							account = response;
							showProfileFragment();
						}

						@Override
						public void error(VolleyError error, @Nullable String errorCode) {
							NetworkErrorHandler.showErrorToast(ProfileFragmentActivity.this, error);
						}
					});
		} else {
			showProfileFragment();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers an activity destroyed before loadBannerAd assigned the banner.
		if (adView != null) adView.destroy();
	}
}
