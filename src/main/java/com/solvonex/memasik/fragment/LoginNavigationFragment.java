/*
 * Builds the navigation variant of the login screen. It has a three-page onboarding pager with a
 * tab row, a Google register button, an optional side-menu button and a create-a-meme button, but
 * no back button. It also has a tappable sign-in line and a disclaimer with two tappable links.
 * onCreateView finds the views, fills the pager, then wires each click; only show_side_menu is
 * read from the arguments.
 */
package com.solvonex.memasik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.activity.SignInActivity;
import com.solvonex.memasik.adapter.OnBoardingStateAdapter;
import com.solvonex.memasik.data.LoginData;

import app.api.mapper.AppResources;
import onboarding.OnboardingFirstFragment;
import onboarding.OnboardingSecondFragment;
import onboarding.OnboardingThirdFragment;
import storage.AppPreferences;

import java.util.Arrays;

public class LoginNavigationFragment extends ImagePickerFragment {

    private AppPreferences appPreferences;
    private ViewPager2 pager;
    private TabLayout tabLayout;

    /**
     * Needs pager and tabLayout already found, so onCreateView calls it after findViewById. The
     * adapter uses the child fragment manager and this fragment's lifecycle, so the pages are
     * children of this fragment.
     */
    private void setupOnboarding() {
        Fragment[] elements = new Fragment[]{
                new OnboardingFirstFragment(),
                new OnboardingSecondFragment(),
                new OnboardingThirdFragment()
        };

        OnBoardingStateAdapter stateAdapter = new OnBoardingStateAdapter(Arrays.asList(elements),
                getChildFragmentManager(), getLifecycle());
        pager.setAdapter(stateAdapter);

        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        // attach() rebuilds the tab row from the adapter's three pages and keeps tab selection and
        // pager position in step.
        new TabLayoutMediator(tabLayout, pager, (tab, position)
                -> configureTab(tab, position)).attach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_navigation, null);
        TextView signIn = view.findViewById(R.id.sign_in_button);
        View signInRegister = view.findViewById(R.id.sign_in_register);
        View menuSign = view.findViewById(R.id.menu_sign);
        TextView description = view.findViewById(R.id.tv_description);
        pager = view.findViewById(R.id.viewpager2);
        tabLayout = view.findViewById(R.id.tab_dots);

        View createMeme = view.findViewById(R.id.create_a_meme_button);

        setupOnboarding();

        appPreferences = new AppPreferences(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            boolean showSideMenuButton = bundle.getBoolean("show_side_menu", false);
            if (showSideMenuButton) {
                menuSign.setVisibility(View.VISIBLE);
            } else {
                menuSign.setVisibility(View.GONE);
            }
        }

        // The LoginData with openProfile set is saved before registerGoogle starts; the null check
        // skips the tap when no base activity is available.
        signInRegister.setOnClickListener(v -> {
            if (getBaseActivity() != null) {
                LoginData loginData = new LoginData();
                loginData.openProfile = true;
                appPreferences.setPreviousLogin(loginData);
                getBaseActivity().registerGoogle();
            }
        });

        // The drawer opens only under NewNavigationActivity; elsewhere the tap does nothing.
        menuSign.setOnClickListener(v -> {
            if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                ((NewNavigationActivity) getActivity()).openDrawer();
            }
        });

        // The draw editor opens only under NewNavigationActivity, and this listener does not check
        // for a login.
        createMeme.setOnClickListener(v -> {
            if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                ((NewNavigationActivity) getActivity()).openDrawEditor();
            }
        });

        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString signInText = new SpannableString(getString(R.string.Sign_in));
        signInText.setSpan(new UnderlineSpan(), 0, signInText.length(), 0);
        // Only the Sign_in word is clickable; the following with_email_and_password text stays
        // plain. SignInActivity's result goes to the host activity's onActivityResult with request
        // code 132, not to this fragment.
        signInText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (getActivity() != null) {
                    Intent signIn = new Intent(getActivity(), SignInActivity.class);
                    signIn.putExtra("register_type", 1);
                    getActivity().startActivityForResult(signIn, 132);
                }
            }
        }, 0, signInText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(signInText).append(" ").append(getString(R.string.with_email_and_password));

        signIn.setText(builder);
        // Without LinkMovementMethod the TextView does not pass taps to a ClickableSpan; the link
        // color sets the color of the clickable span text.
        signIn.setMovementMethod(LinkMovementMethod.getInstance());
        signIn.setLinkTextColor(getResources().getColor(R.color.sign_in_text));

        // The pieces are joined by single spaces and end with a period, and the offsets below
        // depend on this exact order and spacing. Example with lengths 10, 12, 3 and 14 for the
        // four strings: the terms span runs 11 to 23, the privacy span 28 to 42, the total length
        // is 43, and the period stays unlinked.
        String disclaimer = getString(R.string.by_sign_in_accept) + " " +
                getString(R.string.terms_of_use) + " " +
                getString(R.string.and_data) + " " +
                getString(R.string.Privacy_Policy) + ".";
        SpannableString spannableDescription = new SpannableString(disclaimer);
        // The + 1 skips the space after by_sign_in_accept.
        int termsStart = getString(R.string.by_sign_in_accept).length() + 1;
        int termsEnd = termsStart + getString(R.string.terms_of_use).length();
        spannableDescription.setSpan(new UnderlineSpan(), termsStart, termsEnd, 0);
        spannableDescription.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (getActivity() != null) {
                    AppResources.openInBrowser(getActivity(), "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/PrivacyTerms%2Fterms%2019.05.21.html?alt=media&token=YOUR_TERMS_TOKEN");
                }
            }
        }, termsStart, termsEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        // skip the " <and_data> " part between the two links
        int statementStart = termsEnd + getString(R.string.and_data).length() + 2;
        // Span end offsets are exclusive, so statementEnd stops just before the final period.
        int statementEnd = statementStart + getString(R.string.Privacy_Policy).length();
        spannableDescription.setSpan(new UnderlineSpan(), statementStart, statementEnd, 0);
        spannableDescription.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (getActivity() != null) {
                    AppResources.openInBrowser(getActivity(), "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/privacy%20policy%2019.05.21.html?alt=media&token=YOUR_PRIVACY_TOKEN");
                }
            }
        }, statementStart, statementEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        description.setMovementMethod(LinkMovementMethod.getInstance());
        description.setText(spannableDescription);
        description.setLinkTextColor(getResources().getColor(R.color.full_gray));
        return view;
    }

    /**
     * Left empty, so the mediator gives each tab no text or icon.
     */
    private static void configureTab(TabLayout.Tab tab, int position) {

    }
}
