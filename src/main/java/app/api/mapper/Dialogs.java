/*
 * Builds the app's modal windows: centered dialogs inflated from layouts, Material bottom sheets
 * and popup windows anchored to a view. Most public entry points share two paths:
 * createMessageDialog serves the message, yes/no and rules-link dialogs, and showViewDialog serves
 * the level-up and report dialogs. Each click goes to a small private handler that dismisses the
 * window before or after passing the choice on. Report dialogs turn the checked radio button into
 * a reason string, show the activity's progress indicator and send a request through the
 * activity's request manager with one of the report listener classes, which hide the progress and
 * toast the outcome. Clickable text gets spans whose offsets come from the lengths of the joined
 * string resources, so the join order and those offsets must change together.
 */
package app.api.mapper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.load.model.GlideUrl;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.SignInActivity;
import com.solvonex.memasik.activity.WebActivity;
import com.solvonex.memasik.activity.BaseMediaActivity;
import com.solvonex.memasik.adapter.OnBoardingStateAdapter;
import com.solvonex.memasik.api.request.Report;
import com.solvonex.memasik.api.request.ReportAccount;
import com.solvonex.memasik.api.request.ReportComment;
import com.solvonex.memasik.api.request.ReportDialog;
import com.solvonex.memasik.data.LoginData;

import onboarding.OnboardingFirstFragment;
import onboarding.OnboardingSecondFragment;
import onboarding.OnboardingThirdFragment;
import com.solvonex.memasik.images.ImageLoader;
import storage.AppPreferences;
import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Static builders for the app's dialogs, bottom sheets and popups. Results go back through
 * ResponseCallback or Callback2. Most dialogs are non-cancelable, so a button is the way out,
 * and showing is skipped while the activity is finishing.
 */
public abstract class Dialogs {

    /**
     * Chooses the side of the message text where createMessageDialog draws imageRes; NONE, and the
     * default branch, clear all four compound drawables.
     */
    public enum IconPosition {
        NONE, START, TOP, END, BOTTOM
    }

    /**
     * Shows the free-text field only while the "other" button is checked. The button argument is
     * there so the call fits the (button, checked) shape of OnCheckedChangeListener.
     */
    private static void toggleUserOtherText(EditText et, CompoundButton button, boolean checked) {
        if (checked) {
            et.setVisibility(View.VISIBLE);
        } else {
            et.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the checked reason to the code sent for an account report. The checks run in sequence
     * and each overwrites code, so if several buttons were checked the last one in this order
     * (rb5, "other") would win. kind is the type value that showUserReportDialog passes through,
     * and it goes into ReportAccount unchanged.
     */
    private static void submitUserReport(RadioButton rb1, RadioButton rb2, RadioButton rb3, RadioButton rb4, RadioButton rb5, Dialog d, BaseMediaActivity activity, EditText et, String id, int kind, View v) {
        String code = null;
        if (rb1.isChecked()) {
            code = "pretending_be_someone";
        }
        if (rb2.isChecked()) {
            code = "posting_inappropriate_things";
        }
        if (rb3.isChecked()) {
            code = "spam";
        }
        if (rb4.isChecked()) {
            code = "harassment";
        }
        if (rb5.isChecked()) {
            code = "other";
        }
        // A null code means no reason was chosen: the dialog stays open and a toast asks the user
        // to pick one, so the user can retry without reopening.
        if (code != null) {
            // The dialog closes before the request starts. The progress shown next is cleared by
            // UserReportListener, which calls hideProgress on both success and error.
            d.dismiss();
            activity.showProgress();
            String text = null;
            // Free text is read only for "other"; for every other reason the request carries a
            // null text even if the hidden field holds typed characters.
            if (rb5.isChecked()) {
                text = et.getText().toString();
            }
            activity.getRequestManager().reportAccount(id, new ReportAccount(code, kind, text), new UserReportListener(String.class, activity));
        } else {
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, activity.getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG).show();
            }
        }
    }

    private static void onToxicDialogOk(Activity activity, Dialog dialog, View b) {
        AnalyticsLogger.logEvent(activity, "toxic_dialog_ok");
        dialog.dismiss();
    }

    /**
     * Dismisses, then reports true. There is no null check, so the callback must be non-null. In
     * createYesCancelCheckboxDialog this handler is wired to the cancel button, so cancel also
     * reports true, and callers tell the buttons apart by which callback fires.
     */
    private static void onYesClicked(Dialog dialog, ResponseCallback callback, View b) {
        dialog.dismiss();
        callback.onResponse(true);
    }

    /**
     * Passes the inverted checkbox state: a ticked box gives false and an unticked one gives true.
     * A null callback only dismisses.
     */
    private static void onYesCheckboxClicked(Dialog dialog, ResponseCallback callback, CheckBox cb, View b) {
        dialog.dismiss();
        if (callback != null) {
            callback.onResponse(!cb.isChecked());
        }
    }

    /**
     * Shows the level-up offer with the coin price. Cancel just dismisses; pay runs payCoinsClick
     * and then dismisses, so the Callback2 must be non-null.
     */
    public static void showLevelUpDialog(Activity activity, int price, int currentLevelOfUser, int levelToSet, int levelId, int needsToLevelUp, int type, Callback2 payCoinsClick) {
        View v = inflateLayout(activity, R.layout.dialog_level_up);
        Dialog dialog = showViewDialog(activity, v);
        TextView textKeepWorking = v.findViewById(R.id.tv_keep_work);
        TextView textLevel = v.findViewById(R.id.level_text);
        TextView textLevelUp = v.findViewById(R.id.tv_level_up);
        LinearLayout llPayCoins = v.findViewById(R.id.ll_pay_coins);
        LinearLayout llCancel = v.findViewById(R.id.ll_cancel);
        TextView textNeedCoins = v.findViewById(R.id.tv_need_coins);

        textLevel.setText(activity.getResources().getString(R.string.Level_str) + " " + levelToSet);
        // When type is exactly one above the user's current level (current 2, type 3), the upgrade
        // text with levelId + 1 is shown; any other type shows the keep-working text instead.
        if (type == currentLevelOfUser + 1) {
            // INVISIBLE rather than GONE keeps the hidden text's space, so the two texts swap in
            // the same slot without the layout shifting.
            textKeepWorking.setVisibility(View.INVISIBLE);
            textLevelUp.setVisibility(View.VISIBLE);
            textLevelUp.setText(activity.getResources().getString(R.string.upgrade_level_and_publish, levelId + 1));
        } else {
            textKeepWorking.setVisibility(View.VISIBLE);
            textLevelUp.setVisibility(View.INVISIBLE);
        }

        textNeedCoins.setText(String.valueOf(price));

        llCancel.setOnClickListener(b -> dismissDialog(dialog, b));

        llPayCoins.setOnClickListener(b -> onPayCoinsClicked(payCoinsClick, dialog, b));
    }

    /**
     * date is an absolute time in epoch milliseconds. It is unboxed when the remaining time is
     * computed, so it must not be null. The dialog counts down to that time and closes by itself
     * when it is reached, without calling either callback.
     */
    public static void showPostLimitDialog(Activity activity, Long date, int needPaidCoins, ResponseCallback payCoinsClick, ResponseCallback wait) {
        View v = inflateLayout(activity, R.layout.dialog_limit_posts);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(v);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        try {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView tvTimer = v.findViewById(R.id.tv_timer);
        LinearLayout llWait = v.findViewById(R.id.ll_wait);
        LinearLayout llPayCoins = v.findViewById(R.id.ll_pay_coins);
        TextView tvNeedCoins = v.findViewById(R.id.tv_need_coins);
        tvNeedCoins.setText(String.valueOf(needPaidCoins));

        // If date is already past, totalMillis is zero or negative, and CountDownTimer.start calls
        // onFinish at once, so the dialog closes immediately.
        long totalMillis = date - System.currentTimeMillis();
        CountDownTimer timer = new CountDownTimer(totalMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast to int holds only below about 24.8 days (Integer.MAX_VALUE ms).
                // Example: 125000 ms gives minutes 2 and seconds 5, shown as "2:05". Minutes are
                // not wrapped at 60, so 3700000 ms shows "61:40".
                int millis = (int) millisUntilFinished;
                int minutes = millis / (1000 * 60);
                int seconds = millis % (1000 * 60) / 1000;
                StringBuilder timeLeftText = new StringBuilder();
                timeLeftText.append(minutes);
                timeLeftText.append(":");
                // Only seconds are zero-padded to two digits; minutes are printed as they are.
                if (seconds < 10) {
                    timeLeftText.append("0");
                }
                timeLeftText.append(seconds);
                tvTimer.setText(timeLeftText.toString());
            }

            @Override
            public void onFinish() {
                // The final text uses a two-digit minute field, unlike the ticks, and then closes
                // the dialog.
                tvTimer.setText("00:00");
                dialog.dismiss();
            }
        };
        // Ticks arrive about once per second until cancel() or the end time. The button handlers
        // cancel the timer first so that onFinish cannot run later against a dialog that is
        // already gone.
        timer.start();

        llPayCoins.setOnClickListener(b -> onPostLimitPayClicked(timer, dialog, payCoinsClick, b));

        llWait.setOnClickListener(b -> onPostLimitWaitClicked(timer, dialog, wait, b));
    }

    /**
     * Three-item bottom sheet. A click dismisses the sheet and returns the item's displayed text,
     * so callers match the result against the same strings they passed in. The handlers call the
     * callback without a null check, so it must be non-null.
     */
    public static void showBottomMessageMenu(Activity activity, String firstItem, String secondItem, String thirdItem, ResponseCallback callback) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.dialog_bottom_message);
        TextView tvEdit = dialog.findViewById(R.id.tv_edit);
        TextView tvDelete = dialog.findViewById(R.id.tv_delete);
        TextView tvCopy = dialog.findViewById(R.id.tv_copy);

        tvEdit.setText(firstItem);
        tvDelete.setText(secondItem);
        tvCopy.setText(thirdItem);

        tvEdit.setOnClickListener(b -> onBottomEditClicked(dialog, callback, tvEdit, b));
        tvDelete.setOnClickListener(b -> onBottomDeleteClicked(dialog, callback, tvDelete, b));
        tvCopy.setOnClickListener(b -> onBottomCopyClicked(dialog, callback, tvCopy, b));

        dialog.show();
    }

    /**
     * Builds the muted-account notice from the stored account's mute end time: the ISO date is
     * parsed and formatted as dd.MM.yyyy HH:mm in the device time zone, and the rules address is
     * appended as the last part of the text.
     */
    public static void showMutedDialog(Activity activity, ResponseCallback callback, boolean yesOrNo) {
        AppPreferences preferences = new AppPreferences(activity);
        // The rules page is chosen by the device's default language code.
        String url = "https://community-site.example/rules/" + java.util.Locale.getDefault().getLanguage() + ".html";
        SpannableString ss = new SpannableString(activity.getString(R.string.You_account_is_muted_until)
                + " " + MemeUtils.formatDateInZone(MemeUtils.parseIsoDate(preferences.getAccount().getMuteUntil()), "dd.MM.yyyy HH:mm", TimeZone.getDefault())
                + "\n" + activity.getString(R.string.muted_because) + " " + url);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                AnalyticsLogger.logEvent(activity, "rules_click");
                activity.startActivity(new Intent(activity, WebActivity.class)
                        .putExtra("header_text", activity.getString(R.string.Rules))
                        .putExtra("url", url));
            }
        };
        // The span covers the last url.length() characters, which works only because the address
        // is the final part of the string. For a 90-character text with a 40-character address,
        // the span runs from 50 to 90.
        ss.setSpan(span, ss.length() - url.length(), ss.length(), 0);
        // yesOrNo reaches createMessageDialog as showCheckbox, so it controls the "show next time"
        // checkbox, not the number of buttons.
        showMessageDialog(activity, ss, callback, yesOrNo);
    }

    /**
     * Common builder for message dialogs. The message may carry ClickableSpans, the OK label is
     * set by the caller, and both callbacks receive the inverted checkbox state. The cancel button
     * appears only when a cancel callback is given. The dialog is returned, even when showing was
     * skipped, so callers can dismiss it later.
     */
    public static Dialog createMessageDialog(Activity activity, SpannableStringBuilder messageSequence, String okString, ResponseCallback<Boolean> ok, ResponseCallback<Boolean> cancel, boolean showCheckbox, IconPosition iconPosition, int imageRes) {
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_ok, null);
        TextView tvDescription = v.findViewById(R.id.ok_dialog_description);
        TextView tvOk = v.findViewById(R.id.ok_dialog_ok);
        TextView tvCancel = v.findViewById(R.id.ok_dialog_cancel);
        CheckBox cb = v.findViewById(R.id.ok_dialog_show_next_time);

        // imageRes is placed on the chosen side with its intrinsic bounds; passing 0 as imageRes
        // draws nothing on any side.
        switch (iconPosition) {
            case NONE:
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case START:
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(imageRes, 0, 0, 0);
                break;
            case TOP:
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(0, imageRes, 0, 0);
                break;
            case END:
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageRes, 0);
                break;
            case BOTTOM:
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, imageRes);
                break;
            default:
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
        }

        // The rate-app image also changes the OK button to the bright yellow style and matching
        // text color.
        if (imageRes == R.drawable.image_rate_app) {
            tvOk.setTextColor(ContextCompat.getColor(activity, R.color.button_text));
            tvOk.setBackgroundResource(R.drawable.btn_rounded_bright_yellow_24);
        }

        tvOk.setText(okString);

        // When hidden, the checkbox is still read by both handlers, so callbacks get the inverse
        // of whatever state the layout gives it.
        if (!showCheckbox) {
            cb.setVisibility(View.GONE);
        }

        tvDescription.setText(messageSequence, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is what makes ClickableSpans in the message react to taps; without it
        // the rules link in the muted and unban dialogs would be dead text.
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        Dialog d = new Dialog(activity);
        d.setContentView(v);
        d.setCancelable(false);

        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        try {
            if (!activity.isFinishing())
                d.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onCheckboxNoClicked calls cancel without a null check, so the button is shown and wired
        // only for a non-null callback.
        if (cancel != null) {
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setOnClickListener(b -> onCheckboxNoClicked(d, cancel, cb, b));
        }

        tvOk.setOnClickListener(b -> onCheckboxYesClicked(d, ok, cb, b));

        return d;
    }

    /**
     * items must hold at least two entries. Index 0 labels the first row and index 1 the second;
     * index 2, if present, labels the third, and further entries are ignored. In each Pair, first
     * is the label and second is the start drawable resource.
     */
    public static void showCommentMenu(Activity activity, ResponseCallback callback, ArrayList<Pair<String, Integer>> items) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.dialog_bottom_comment);
        TextView tvEdit = dialog.findViewById(R.id.tv_edit);
        TextView tvDelete = dialog.findViewById(R.id.tv_delete);
        TextView tvReport = dialog.findViewById(R.id.tv_report);
        tvEdit.setText(items.get(0).first);
        tvEdit.setCompoundDrawablesWithIntrinsicBounds(items.get(0).second, 0, 0, 0);
        tvDelete.setText(items.get(1).first);
        tvDelete.setCompoundDrawablesWithIntrinsicBounds(items.get(1).second, 0, 0, 0);
        // Exactly two items hides the third row; three or more fill it from index 2.
        if (items.size() == 2) {
            tvReport.setVisibility(View.GONE);
        } else {
            tvReport.setText(items.get(2).first);
            tvReport.setCompoundDrawablesWithIntrinsicBounds(items.get(2).second, 0, 0, 0);
        }

        // These handlers check the callback for null and return the row's label, then dismiss.
        tvEdit.setOnClickListener(b -> onEditSelected(callback, tvEdit, dialog, b));
        tvDelete.setOnClickListener(b -> onDeleteSelected(callback, tvDelete, dialog, b));
        tvReport.setOnClickListener(b -> onReportSelected(callback, tvReport, dialog, b));

        dialog.show();
    }

    /**
     * Plain message with an OK button, no cancel and no icon; yesOrNo decides whether the checkbox
     * is shown.
     */
    public static Dialog showMessageDialog(Activity activity, CharSequence messageSequence, ResponseCallback<Boolean> callback, boolean yesOrNo) {
        return createMessageDialog(activity, new SpannableStringBuilder(messageSequence), activity.getResources().getString(R.string.OK), callback, null, yesOrNo, IconPosition.NONE, 0);
    }

    /**
     * One row per Pair, in argument order, is added to the sheet's LinearLayout; no items gives an
     * empty sheet. A tap dismisses and returns that row's label, and the callback must be
     * non-null.
     */
    @SafeVarargs
    public static void showBottomPairMenu(Activity activity, ResponseCallback callback, Pair<String, Integer>... items) {

        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_bottom, null);

        for (Pair<String, Integer> pr : items) {
            TextView tv = (TextView) inflater.inflate(R.layout.item_text_img, null);
            tv.setText(pr.first);
            tv.setCompoundDrawablesWithIntrinsicBounds(pr.second, 0, 0, 0);
            tv.setOnClickListener(b -> onPairItemClicked(dialog, callback, pr, b));
            ll.addView(tv);
        }
        dialog.setContentView(ll);
        dialog.show();
    }

    /**
     * Dialog with optional radio reasons. In each Pair, first is the value handed back and second
     * is the visible label. Choosing the reason labelled Report_Other reveals the free-text field.
     * OK returns the choice through onComboConfirm.
     */
    public static Dialog createComboDialog(Activity activity, String titleString, String description, String okString, String cancelString, ResponseCallback okCallback, ResponseCallback cancelCallback, ArrayList<Pair<String, String>> radioButtons) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_combo, null);

        TextView tvTitle = view.findViewById(R.id.dialog_title);
        TextView tvDescription = view.findViewById(R.id.dialog_description);
        TextView tvOk = view.findViewById(R.id.dialog_ok);
        TextView tvCancel = view.findViewById(R.id.dialog_cancel);
        RadioGroup rg = view.findViewById(R.id.radio_group);
        EditText etOtherText = view.findViewById(R.id.other_text);
        // Single-element arrays let the click lambdas change shared state while the captured
        // references stay effectively final; onReasonSelected writes them and onComboConfirm reads
        // them.
        final boolean[] otherChosen = {false};
        String[] selectedValue = new String[1];

        tvTitle.setText(titleString);
        tvOk.setText(okString);
        tvCancel.setText(cancelString);

        Dialog dialog = new Dialog(activity);

        // With null radioButtons the group keeps its layout visibility, and onComboConfirm returns
        // null without requiring a selection.
        if (radioButtons != null) {
            rg.setVisibility(View.VISIBLE);
            for (Pair<String, String> pr : radioButtons) {
                RadioButton rb = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                rb.setText(pr.second);
                // RadioGroup keeps its buttons mutually exclusive by view id, so each inflated
                // button needs its own generated id.
                rb.setId(View.generateViewId());
                rb.setOnClickListener(b -> onReasonSelected(selectedValue, pr, activity, otherChosen, etOtherText, b));
                rg.addView(rb);
            }
        }

        if (description == null) {
            tvDescription.setVisibility(View.GONE);
        } else {
            tvDescription.setText(description, TextView.BufferType.SPANNABLE);
            tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        }

        dialog.setContentView(view);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        try {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onNoClicked calls the callback without a null check, so cancel is shown and wired only
        // when cancelCallback is given.
        if (cancelCallback != null) {
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setOnClickListener(b -> onNoClicked(dialog, cancelCallback, b));
        }

        tvOk.setOnClickListener(b -> onComboConfirm(okCallback, radioButtons, selectedValue, activity, dialog, otherChosen, etOtherText, b));

        return dialog;
    }

    /**
     * Only creates the dialog and sets its content; showViewDialog adds the transparent background
     * and the show.
     */
    public static Dialog createViewDialog(Activity activity, View view) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Full-screen sign-up dialog: a three-page onboarding pager with dot tabs, a sign-in link, and
     * terms and privacy links. Before showing, it stores data (or an empty LoginData when null) as
     * the previous login. loginFragment picks the starting page.
     */
    public static Dialog createRegisterDialog(BaseMediaActivity activity, LoginData data, boolean loginFragment) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_register, null);
        TextView signInRegister = dialogView.findViewById(R.id.sign_in_register);
        TextView tvSignInButton = dialogView.findViewById(R.id.sign_in_button);
        TextView tvDescription = dialogView.findViewById(R.id.tv_description);
        ImageView ivBack = dialogView.findViewById(R.id.iv_back);
        ViewPager2 viewPager2 = dialogView.findViewById(R.id.viewpager2);
        TabLayout tabLayout = dialogView.findViewById(R.id.tab_dots);

        Fragment[] fragments = new Fragment[]{
                new OnboardingFirstFragment(), new OnboardingSecondFragment(), new OnboardingThirdFragment()
        };
        viewPager2.setAdapter(new OnBoardingStateAdapter(Arrays.asList(fragments),
                activity.getSupportFragmentManager(), activity.getLifecycle()));
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        // The tab configuration callback does nothing, so the tabs stay plain dots tied to the
        // pager pages.
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> onTabConfigured(tab, position)).attach();

        // Page index 1 is the second onboarding fragment and index 2 the third; false jumps there
        // without a scroll animation. Both public wrappers pass false, so they open on the third
        // page.
        if (loginFragment) {
            viewPager2.setCurrentItem(1, false);
        } else {
            viewPager2.setCurrentItem(2, false);
        }

        SpannableStringBuilder layoutBtn = new SpannableStringBuilder();
        SpannableString underlineSpan = new SpannableString(activity.getString(R.string.Sign_in));
        underlineSpan.setSpan(new UnderlineSpan(), 0, underlineSpan.length(), 0);

        // The whole "Sign in" word is both underlined and clickable. It starts SignInActivity for
        // a result with an extra and request code that are read outside this method.
        underlineSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(activity, SignInActivity.class);
                intent.putExtra("register_type", 1);
                activity.startActivityForResult(intent, 132);
            }
        }, 0, underlineSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        layoutBtn.append(underlineSpan);
        layoutBtn.append(" ")
                .append(activity.getString(R.string.with_email_and_password));

        tvSignInButton.setText(layoutBtn);
        tvSignInButton.setMovementMethod(LinkMovementMethod.getInstance());
        tvSignInButton.setLinkTextColor(activity.getResources().getColor(R.color.sign_in_text));

        // Four resources joined with single spaces and a closing period; the span offsets below
        // are computed from these same pieces in this order.
        SpannableString ssTerms = new SpannableString(activity.getString(R.string.by_clicking_continue) + " " +
                activity.getString(R.string.terms_of_use) + " " +
                activity.getString(R.string.and_the) + " " +
                activity.getString(R.string.Privacy_Policy) + ".");
        // The terms span starts one character past the first phrase to skip the space. Example: a
        // 30-character phrase and 12-character terms text give start 31 and stop 43.
        int startNew = activity.getString(R.string.by_clicking_continue).length() + 1;
        int stopNew = activity.getString(R.string.terms_of_use).length() + startNew;
        ssTerms.setSpan(new UnderlineSpan(), startNew, stopNew, 0);

        ssTerms.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                AppResources.openInBrowser(activity, "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT.appspot.com/o/PrivacyTerms%2Fterms%2019.05.21.html?alt=media&token=YOUR_TERMS_TOKEN");
            }
        }, startNew, stopNew, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The extra 2 skips the spaces on both sides of the connecting phrase. Continuing the
        // example, a 7-character phrase gives 43 + 7 + 2 = 52, and a 14-character policy text ends
        // at 66, which leaves the closing period outside the link.
        int stopNew2 = stopNew + activity.getString(R.string.and_the).length() + 2;
        int stopNew3 = activity.getString(R.string.Privacy_Policy).length() + stopNew2;
        ssTerms.setSpan(new UnderlineSpan(), stopNew2, stopNew3, 0);

        ssTerms.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                AppResources.openInBrowser(activity, "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT.appspot.com/o/privacy%20policy%2019.05.21.html?alt=media&token=YOUR_PRIVACY_TOKEN");
            }
        }, stopNew2, stopNew3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without this movement method neither link in the terms text would respond to taps.
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        tvDescription.setText(ssTerms);
        tvDescription.setLinkTextColor(activity.getResources().getColor(R.color.full_gray));

        // Persisted before the dialog is shown, so whatever handles the sign-in flow can read the
        // previous login data.
        AppPreferences preferences = new AppPreferences(activity);
        preferences.setPreviousLogin(data == null ? new LoginData() : data);

        Dialog dialog = new Dialog(activity, R.style.FullScreenDialogStyle);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);

        try {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Google sign-up button logs the sign-up analytics event before it asks the activity
        // to start the Google registration.
        signInRegister.setOnClickListener(b -> onRegisterGoogleClicked(activity, b));

        ivBack.setOnClickListener(b -> onRegisterCloseClicked(dialog, b));

        return dialog;
    }

    /**
     * Report dialog for a content id. The checked reason and typed text are handled by
     * ReportSendClickListener, which receives the buttons in the same order that submitReport
     * takes them, followed by the dialog, activity, field, kind, id, type and callback.
     */
    public static void showReportDialog(BaseMediaActivity activity, String id, int type, int kind, ResponseCallback callback) {
        View v = inflateLayout(activity, R.layout.dialog_report);
        Dialog d = showViewDialog(activity, v);

        RadioButton rb1 = v.findViewById(R.id.report_porn);
        RadioButton rb2 = v.findViewById(R.id.report_violence);
        RadioButton rb0 = v.findViewById(R.id.report_wrong_language);
        RadioButton rb3 = v.findViewById(R.id.report_spam);
        RadioButton rb4 = v.findViewById(R.id.report_like);
        RadioButton rb5 = v.findViewById(R.id.report_hate_speech);
        RadioButton rb6 = v.findViewById(R.id.report_other);
        EditText et = v.findViewById(R.id.report_other_text);
        View sendBtn = v.findViewById(R.id.report_send);

        // kind 3 removes the wrong-language reason from the choices.
        if (kind == 3) {
            rb0.setVisibility(View.GONE);
        }

        // Checking "other" reveals the free-text field and unchecking hides it again.
        rb6.setOnCheckedChangeListener((b, checked) -> togglePostOtherText(et, b, checked));

        sendBtn.setOnClickListener(new ReportSendClickListener(rb1, rb2, rb3, rb4, rb0, rb5, rb6, d, activity, et, kind, id, type, callback));
    }

    /**
     * Yes/no message dialog with a YES label, no checkbox and an optional icon.
     */
    public static Dialog showYesNoDialog(Activity activity, CharSequence messageSequence, ResponseCallback<Boolean> yes, ResponseCallback<Boolean> no, IconPosition iconPosition, int imageRes) {
        return createMessageDialog(activity, new SpannableStringBuilder(messageSequence), activity.getResources().getString(R.string.YES_str), yes, no, false, iconPosition, imageRes);
    }

    /**
     * Title, subtitle, description and up to two buttons. A null cancelString hides the cancel
     * button. Both buttons report true to their own callback.
     */
    public static Dialog showTitleDialog(Activity activity, String title, String subtitle, String description, String okString, String cancelString, ResponseCallback okCb, ResponseCallback cancel) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_title, null);

        TextView tvTitle = view.findViewById(R.id.dialog_title);
        TextView tvSubtitle = view.findViewById(R.id.dialog_subtitle);
        TextView tvDescription = view.findViewById(R.id.dialog_description);
        TextView tvOk = view.findViewById(R.id.dialog_ok);
        TextView tvCancel = view.findViewById(R.id.dialog_cancel);

        if (cancelString == null)
            tvCancel.setVisibility(View.GONE);
        else
            tvCancel.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
        tvSubtitle.setText(subtitle);
        tvDescription.setText(description);
        tvOk.setText(okString);
        tvCancel.setText(cancelString);

        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        try {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvOk.setOnClickListener(b -> onOkClicked(okCb, dialog, b));
        tvCancel.setOnClickListener(b -> onCancelYesClicked(cancel, dialog, b));
        return dialog;
    }

    /**
     * Same layout and reasons as showReportDialog, but send goes to submitPostReport. kind is
     * passed there as the mode and type as the request kind, so only kind 0 leads to a reportPost
     * request.
     */
    public static void showReportPostDialog(BaseMediaActivity activity, String id, int type, int kind, ResponseCallback callback) {
        View v = inflateLayout(activity, R.layout.dialog_report);
        Dialog d = showViewDialog(activity, v);

        RadioButton rb1 = v.findViewById(R.id.report_porn);
        RadioButton rb2 = v.findViewById(R.id.report_violence);
        RadioButton rb0 = v.findViewById(R.id.report_wrong_language);
        RadioButton rb3 = v.findViewById(R.id.report_spam);
        RadioButton rb4 = v.findViewById(R.id.report_like);
        RadioButton rb5 = v.findViewById(R.id.report_hate_speech);
        RadioButton rb6 = v.findViewById(R.id.report_other);
        EditText et = v.findViewById(R.id.report_other_text);
        View sendBtn = v.findViewById(R.id.report_send);

        if (kind == 3) {
            rb0.setVisibility(View.GONE);
        }

        rb6.setOnCheckedChangeListener((b, checked) -> toggleReportPostOtherText(et, b, checked));

        sendBtn.setOnClickListener(view -> submitPostReport(rb1, rb2, rb3, rb4, rb0, rb5, rb6, d, activity, et, kind, id, type, view));
    }

    /**
     * Bottom sheet showing the image through ImageLoader. When isFavorite is set, the favorite row
     * switches to the selected icon and the remove label. Each row dismisses and then reports true
     * to its callback if it is non-null.
     */
    public static void showImagePreview(Activity activity, GlideUrl image, boolean isFavorite, ResponseCallback report, ResponseCallback favorite) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.AppBottomSheetDialogTheme);
        dialog.setContentView(R.layout.dialog_image_preview);

        ImageView ivPreview = dialog.findViewById(R.id.iv_preview);
        TextView tvFavorite = dialog.findViewById(R.id.tv_add_favorite);
        TextView tvReport = dialog.findViewById(R.id.tv_report);

        if (isFavorite) {
            tvFavorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_editor_tab_favorite_selected, 0, 0, 0);
            tvFavorite.setText(R.string.remove_from_favorites);
        }

        ImageLoader.with(ivPreview)
                .load(image)
                .into(ivPreview);
        tvReport.setOnClickListener(b -> onPreviewReportClicked(dialog, report, b));
        tvFavorite.setOnClickListener(b -> onPreviewFavoriteClicked(dialog, isFavorite, favorite, b));
        dialog.show();
    }

    /**
     * Template report dialog. Send goes through submitTemplateReport, which dismisses the dialog
     * and reports true to the callback; it does not send a network request.
     */
    public static void showTemplateReportDialog(Activity activity, String id, String type, ResponseCallback callback) {
        View v = inflateLayout(activity, R.layout.dialog_template_report);
        Dialog d = showViewDialog(activity, v);

        RadioButton rb1 = v.findViewById(R.id.report_nudify);
        RadioButton rb2 = v.findViewById(R.id.report_violence);
        RadioButton rb3 = v.findViewById(R.id.report_spam);
        RadioButton rb4 = v.findViewById(R.id.report_harassment);
        RadioButton rb5 = v.findViewById(R.id.report_other);
        View sendBtn = v.findViewById(R.id.report_send);
        EditText et = v.findViewById(R.id.report_other_text);

        rb5.setOnCheckedChangeListener((b, checked) -> toggleTemplateOtherText(et, b, checked));

        sendBtn.setOnClickListener(view -> submitTemplateReport(rb1, rb2, rb3, rb4, rb5, d, et, callback, activity, view));
    }

    /**
     * Popup menu anchored below a view: 220 dp wide, with one text row per item in order. A tap
     * dismisses the popup and returns the item string, so callback must be non-null.
     */
    public static void showPopupMenu(Activity activity, View anchor, ResponseCallback callback, String... items) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout parent = (RelativeLayout) layoutInflater.inflate(R.layout.popup, null);
            LinearLayout ll = (LinearLayout) parent.getChildAt(0);
            // The final true makes the popup focusable, so it takes focus from the window behind
            // it while open.
            final PopupWindow popup = new PopupWindow(parent, DisplayUtils.dpToPixelsInt(220), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            for (String item : items) {
                TextView tv = (TextView) layoutInflater.inflate(R.layout.item_popup_text, null);
                tv.setText(item);
                tv.setOnClickListener(b -> onPopupTextClicked(popup, callback, item, b));
                ll.addView(tv);
            }
            // The anchor's y position in the window is compared with the screen height minus 200
            // dp. Example: a 2000 px screen at density 3 gives a limit of 1400 px, so an anchor at
            // 1500 px opens with a 300 px (100 dp) upward offset.
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            int positionY = location[1];
            System.out.println("Position Y:" + positionY);
            int height;
            height = activity.getResources().getDisplayMetrics().heightPixels;
            height = height - DisplayUtils.dpToPixelsInt(200);
            System.out.println("Height:" + height);
            // Near the bottom of the screen the popup is shifted up
            if (positionY > height) {
                popup.showAsDropDown(anchor, 0, -DisplayUtils.dpToPixelsInt(100));
            } else {
                popup.showAsDropDown(anchor, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same placement and sizing as showPopupMenu, but the report, block and report-and-block
     * entries are drawn in red, and every row uses the text_16 size.
     */
    public static void showColoredPopupMenu(Activity activity, View anchor, ResponseCallback callback, String... items) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout parent = (RelativeLayout) layoutInflater.inflate(R.layout.popup, null);
            LinearLayout ll = (LinearLayout) parent.getChildAt(0);
            final PopupWindow popup = new PopupWindow(parent, DisplayUtils.dpToPixelsInt(220), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            for (String item : items) {
                TextView tv = (TextView) layoutInflater.inflate(R.layout.item_popup_text, null);
                tv.setText(item);
                // Items are matched by comparing their text with the localized resource strings,
                // so callers must pass exactly those strings for the red color to apply.
                if (item.equals(activity.getString(R.string.Report_str)) || item.equals(activity.getString(R.string.Block_user)) || item.equals(activity.getString(R.string.Report_and_block))) {
                    tv.setTextColor(ContextCompat.getColor(activity, R.color.red));
                } else {
                    tv.setTextColor(ContextCompat.getColor(activity, R.color.popup_text));
                }
                // getDimension already returns pixels, so COMPLEX_UNIT_PX prevents the size from
                // being scaled a second time.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_16));
                tv.setOnClickListener(b -> onColoredPopupTextClicked(popup, callback, item, b));
                ll.addView(tv);
            }
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            int positionY = location[1];
            System.out.println("Position Y:" + positionY);
            int height;
            height = activity.getResources().getDisplayMetrics().heightPixels;
            height = height - DisplayUtils.dpToPixelsInt(200);
            System.out.println("Height:" + height);
            if (positionY > height) {
                popup.showAsDropDown(anchor, 0, -DisplayUtils.dpToPixelsInt(100));
            } else {
                popup.showAsDropDown(anchor, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Account report dialog. type is passed to submitUserReport as the kind sent in ReportAccount.
     */
    public static void showUserReportDialog(BaseMediaActivity activity, String id, int type, ResponseCallback callback) {
        View v = inflateLayout(activity, R.layout.dialog_user_report);
        Dialog d = showViewDialog(activity, v);

        RadioButton rb1 = v.findViewById(R.id.report_pretending_be_someone);
        RadioButton rb2 = v.findViewById(R.id.report_inappropriate_things);
        RadioButton rb3 = v.findViewById(R.id.report_spam);
        RadioButton rb4 = v.findViewById(R.id.report_harassment);
        RadioButton rb5 = v.findViewById(R.id.report_other);
        View sendBtn = v.findViewById(R.id.report_send);
        EditText et = v.findViewById(R.id.report_other_text);

        rb5.setOnCheckedChangeListener((b, checked) -> toggleUserOtherText(et, b, checked));

        sendBtn.setOnClickListener(view -> submitUserReport(rb1, rb2, rb3, rb4, rb5, d, activity, et, id, type, view));
    }

    private static void onEditSelected(ResponseCallback callback, TextView tvEdit, BottomSheetDialog d, View b) {
        if (callback != null)
            callback.onResponse(tvEdit.getText().toString());
        d.dismiss();
    }

    /**
     * Adds a transparent window background and shows the dialog when the activity is non-null and
     * not finishing. Unlike the other builders, this path neither makes the dialog non-cancelable
     * nor catches errors from show().
     */
    public static Dialog showViewDialog(Activity activity, View view) {
        Dialog dialog = createViewDialog(activity, view);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (activity != null && !activity.isFinishing())
            dialog.show();
        return dialog;
    }

    private static void onDeleteSelected(ResponseCallback callback, TextView tvDelete, BottomSheetDialog d, View b) {
        if (callback != null)
            callback.onResponse(tvDelete.getText().toString());
        d.dismiss();
    }

    /**
     * Sign-up error dialog whose description has the support address turned into a mail link.
     */
    public static Dialog createSignErrorDialog(Activity activity) {
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_sign_error, null);
        TextView tvTitle = v.findViewById(R.id.dialog_error_title);
        TextView tvDescription = v.findViewById(R.id.dialog_error_description);
        View okDialog = v.findViewById(R.id.dialog_ok);

        Dialog dialog = new Dialog(activity);

        tvTitle.setText(activity.getString(R.string.cant_sign_up));
        String message = activity.getString(R.string.not_allowed_register);
        String email = activity.getString(R.string.memasik_support_email);
        SpannableString ss = new SpannableString(message);

        // The link opens a mail composer addressed to the support address with the title as
        // subject. The resolveActivity check skips startActivity when no app handles mailto, which
        // avoids an ActivityNotFoundException.
        final ColoredLinkSpan emailSpan = new ColoredLinkSpan(ContextCompat.getColor(activity, R.color.google2)) {
            @Override
            public void onClick(View widget) {
                Logger.log("click");
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.cant_sign_up));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }
        };

        // The message must contain the email string. If indexOf returns -1, setSpan gets a
        // negative start and throws.
        ss.setSpan(emailSpan, message.indexOf(email), message.indexOf(email) + email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvDescription.setText(ss);
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps a tap on the link from leaving a colored box behind.
        tvDescription.setHighlightColor(Color.TRANSPARENT);
        dialog.setContentView(v);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        try {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        okDialog.setOnClickListener(b -> onDismissClicked(dialog, b));

        return dialog;
    }

    private static void onReportSelected(ResponseCallback callback, TextView tvReport, BottomSheetDialog d, View b) {
        if (callback != null)
            callback.onResponse(tvReport.getText().toString());
        d.dismiss();
    }

    /**
     * Dialog shown when a post was not published. It shows the given image, logs an analytics
     * event as soon as it is built, and links an underlined rules sentence to the in-app web page.
     * Here show() is called without the finishing check used elsewhere.
     */
    public static Dialog createToxicDialog(Activity activity, int image) {
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_toxic, null);
        ImageView img = v.findViewById(R.id.iv_dialog);
        TextView tvFollowRules = v.findViewById(R.id.tv_follow_rules);
        View okDialog = v.findViewById(R.id.ok_dialog);

        img.setImageResource(image);

        AnalyticsLogger.logEvent(activity, "toxic_dialog");

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString ssRules = new SpannableString(activity.getString(R.string.memasik_community_rules) + ".");
        ssRules.setSpan(new UnderlineSpan(), 0, ssRules.length(), 0);

        ssRules.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                AnalyticsLogger.logEvent(activity, "toxic_dialog_rules");
                activity.startActivity(new Intent(activity, WebActivity.class)
                        .putExtra("header_text", activity.getString(R.string.Rules))
                        .putExtra("url", "https://community-site.example/rules/" + java.util.Locale.getDefault().getLanguage() + ".html"));
            }
        }, 0, ssRules.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append(activity.getString(R.string.we_didnt_publish) + " ");
        ssb.append(ssRules);

        tvFollowRules.setText(ssb);

        tvFollowRules.setLinkTextColor(activity.getResources().getColor(R.color.google2));
        tvFollowRules.setMovementMethod(LinkMovementMethod.getInstance());

        Dialog dialog = new Dialog(activity);
        dialog.setContentView(v);
        dialog.setCancelable(false);
        dialog.show();

        okDialog.setOnClickListener(b -> onToxicDialogOk(activity, dialog, b));

        return dialog;
    }

    /**
     * Dismisses first and then returns the row's label; the callback is not null-checked.
     */
    private static void onPairItemClicked(BottomSheetDialog dialog, ResponseCallback callback, Pair<String, Integer> pr, View b) {
        dialog.dismiss();
        callback.onResponse(pr.first);
    }

    /**
     * Unban notice: a lead text, an underlined clickable rules phrase, and a closing sentence,
     * shown through showMessageDialog with yesOrNo controlling the checkbox.
     */
    public static void showUnbanDialog(Activity activity, ResponseCallback callback, boolean yesOrNo) {
        AppPreferences preferences = new AppPreferences(activity);
        String url = "https://info.community-site.example/" + java.util.Locale.getDefault().getLanguage() + "/help/rules";
        SpannableStringBuilder ssb = new SpannableStringBuilder(activity.getString(R.string.unban_dialog_text) + " ");
        SpannableString ss1 = new SpannableString(activity.getString(R.string.community_rules));
        ss1.setSpan(new UnderlineSpan(), 0, ss1.length(), 0);
        ss1.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                AnalyticsLogger.logEvent(activity, "rules_click");
                activity.startActivity(new Intent(activity, WebActivity.class)
                        .putExtra("header_text", activity.getString(R.string.Rules))
                        .putExtra("url", url));
            }
        }, 0, ss1.length(), 0);
        ssb.append(ss1);
        ssb.append(" " + activity.getString(R.string.not_break_rules));
        showMessageDialog(activity, ssb, callback, yesOrNo);
    }

    /**
     * Stores the pair's value for onComboConfirm. "Other" is detected by comparing the visible
     * label with the localized Report_Other string, so a reason whose label differs from that
     * string never reveals the text field.
     */
    private static void onReasonSelected(String[] selectedValue, Pair<String, String> pr, Activity activity, boolean[] otherChosen, EditText etOtherText, View b) {
        selectedValue[0] = pr.first;
        if (pr.second.equals(activity.getString(R.string.Report_Other))) {
            otherChosen[0] = true;
            etOtherText.setVisibility(View.VISIBLE);
        } else {
            otherChosen[0] = false;
            etOtherText.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses and reports false; the caller guarantees a non-null callback.
     */
    private static void onNoClicked(Dialog dialog, ResponseCallback callback, View b) {
        dialog.dismiss();
        callback.onResponse(false);
    }

    /**
     * Title and description dialog with an optional checkbox. OK reports the inverted checkbox
     * state, and cancel (shown only with a callback) reports true.
     */
    @SuppressWarnings("SameParameterValue")
    public static Dialog createYesCancelCheckboxDialog(Activity activity, String titleString, String description, String okString, String cancelString, String checkboxString, boolean showCheckBox, int buttonBackground, ResponseCallback okCallback, ResponseCallback cancelCallback) {
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_yes_cancel_checkbox, null);

        TextView tvTitle = v.findViewById(R.id.dialog_title);
        TextView tvDescription = v.findViewById(R.id.dialog_description);
        TextView tvCancel = v.findViewById(R.id.dialog_cancel);
        TextView tvOk = v.findViewById(R.id.dialog_ok);
        CheckBox checkBox = v.findViewById(R.id.checkbox);

        tvTitle.setText(titleString);
        tvDescription.setText(description);
        tvOk.setText(okString);
        // A positive buttonBackground is loaded as a drawable. A color resource such as
        // R.color.red, as passed by showYesCancelRedDialog, loads as a plain color drawable, and
        // the OK text switches to the text color.
        if (buttonBackground > 0) {
            tvOk.setBackground(activity.getDrawable(buttonBackground));
            tvOk.setTextColor(activity.getResources().getColor(R.color.text));
        }
        tvCancel.setText(cancelString);
        checkBox.setText(checkboxString);

        if (!showCheckBox) {
            checkBox.setVisibility(View.GONE);
        }

        Dialog dialog = new Dialog(activity);
        dialog.setContentView(v);
        dialog.setCancelable(false);
        // The dialog is shown only when it has a window; unlike the other builders, no transparent
        // background is set here.
        if (dialog.getWindow() != null) {
            try {
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (cancelCallback != null) {
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setOnClickListener(b -> onYesClicked(dialog, cancelCallback, b));
        }

        tvOk.setOnClickListener(b -> onYesCheckboxClicked(dialog, okCallback, checkBox, b));

        return dialog;
    }

    /**
     * With radio reasons, OK requires a selection: with none, a toast appears and the dialog stays
     * open. Otherwise it returns Pair(value, typed text) when "other" was chosen, or Pair(value,
     * null). Without radio reasons it returns null. A null okCallback only dismisses.
     */
    private static void onComboConfirm(ResponseCallback okCallback, ArrayList<Pair<String, String>> radioButtons, String[] selectedValue, Activity activity, Dialog dialog, boolean[] otherChosen, EditText etOtherText, View b) {
        if (okCallback != null) {
            if (radioButtons != null) {
                if (selectedValue[0] == null) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    if (otherChosen[0]) {
                        okCallback.onResponse(new Pair<>(selectedValue[0], etOtherText.getText().toString()));
                    } else {
                        okCallback.onResponse(new Pair<>(selectedValue[0], null));
                    }
                }
            } else {
                dialog.dismiss();
                okCallback.onResponse(null);
            }
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Calls cb with true and then dismisses, all inside the null check.
     */
    private static void onOkClicked(ResponseCallback cb, Dialog d, View b) {
        if (cb != null) {
            cb.onResponse(true);
            d.dismiss();
        }
    }

    /**
     * The same as showYesNoDialog with no icon.
     */
    public static Dialog showYesDialog(Activity activity, CharSequence messageSequence, ResponseCallback<Boolean> yes, ResponseCallback<Boolean> no) {
        return createMessageDialog(activity, new SpannableStringBuilder(messageSequence), activity.getResources().getString(R.string.YES_str), yes, no, false, IconPosition.NONE, 0);
    }

    /**
     * Reports true, like onOkClicked; callers tell the buttons apart only by which callback they
     * passed.
     */
    private static void onCancelYesClicked(ResponseCallback cb, Dialog d, View b) {
        if (cb != null) {
            cb.onResponse(true);
            d.dismiss();
        }
    }

    private static void onPreviewReportClicked(BottomSheetDialog dialog, ResponseCallback report, View b) {
        dialog.dismiss();
        if (report != null)
            report.onResponse(true);
    }

    private static void onPreviewFavoriteClicked(BottomSheetDialog dialog, boolean isFavorite, ResponseCallback favorite, View b) {
        dialog.dismiss();
        if (favorite != null)
            favorite.onResponse(true);
    }

    /**
     * Dismisses the popup, then returns the item string unchanged.
     */
    private static void onPopupTextClicked(PopupWindow popup, ResponseCallback callback, String item, View b) {
        popup.dismiss();
        callback.onResponse(item);
    }

    private static void onColoredPopupTextClicked(PopupWindow popup, ResponseCallback callback, String item, View b) {
        popup.dismiss();
        callback.onResponse(item);
    }

    /**
     * Runs the callback before dismissing, so the callback still sees the dialog open.
     */
    private static void onPayCoinsClicked(Callback2 payCoinsClick, Dialog dialog, View b) {
        payCoinsClick.call();
        dialog.dismiss();
    }

    /**
     * Stops the countdown before dismissing, so onFinish cannot run after the callback; then
     * reports true if a callback is set.
     */
    private static void onPostLimitPayClicked(CountDownTimer timer, Dialog dialog, ResponseCallback payCoinsClick, View b) {
        timer.cancel();
        dialog.dismiss();
        if (payCoinsClick != null)
            payCoinsClick.onResponse(true);
    }

    private static void onPostLimitWaitClicked(CountDownTimer timer, Dialog dialog, ResponseCallback wait, View b) {
        timer.cancel();
        dialog.dismiss();
        if (wait != null)
            wait.onResponse(true);
    }

    /**
     * These three bottom-sheet handlers dismiss first and return the row's text with no null check
     * on the callback.
     */
    private static void onBottomEditClicked(BottomSheetDialog dialog, ResponseCallback callback, TextView tvEdit, View b) {
        dialog.dismiss();
        callback.onResponse(tvEdit.getText().toString());
    }

    private static void onBottomDeleteClicked(BottomSheetDialog dialog, ResponseCallback callback, TextView tvDelete, View b) {
        dialog.dismiss();
        callback.onResponse(tvDelete.getText().toString());
    }

    private static void onBottomCopyClicked(BottomSheetDialog dialog, ResponseCallback callback, TextView tvCopy, View b) {
        dialog.dismiss();
        callback.onResponse(tvCopy.getText().toString());
    }

    /**
     * Reports the inverted checkbox state to the cancel callback, the same convention the OK path
     * uses.
     */
    private static void onCheckboxNoClicked(Dialog dialog, ResponseCallback cancel, CheckBox cb, View b) {
        dialog.dismiss();
        cancel.onResponse(!cb.isChecked());
    }

    private static void onCheckboxYesClicked(Dialog dialog, ResponseCallback callback, CheckBox cb, View b) {
        dialog.dismiss();
        if (callback != null) {
            callback.onResponse(!cb.isChecked());
        }
    }

    /**
     * Left empty, so the tabs get no text or icon and appear only as indicator dots.
     */
    private static void onTabConfigured(TabLayout.Tab tab, int position) {
    }

    private static void onRegisterGoogleClicked(BaseMediaActivity activity, View b) {
        AnalyticsLogger.logSignUp(activity);
        activity.registerGoogle();
    }

    private static void togglePostOtherText(EditText et, CompoundButton button, boolean checked) {
        if (checked) {
            et.setVisibility(View.VISIBLE);
        } else {
            et.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the reason code for post, comment and dialog reports in the same last-checked-wins
     * order as the other submit methods, with free text only for "other". On success the dialog
     * closes and the progress indicator appears; the listeners clear it when the request ends.
     */
    private static void submitReport(RadioButton rb1, RadioButton rb2, RadioButton rb3, RadioButton rb4, RadioButton rb0, RadioButton rb5, RadioButton rb6, Dialog d, BaseMediaActivity activity, EditText et, int postOrDialogMode, String id, int kind, ResponseCallback callback, View v) {
        String code = null;
        if (rb1.isChecked()) {
            code = "porn";
        }
        if (rb2.isChecked()) {
            code = "violence";
        }
        if (rb3.isChecked()) {
            code = "spam";
        }
        if (rb4.isChecked()) {
            code = "like_abuse";
        }
        if (rb0.isChecked()) {
            code = "wrong_language";
        }
        if (rb5.isChecked()) {
            code = "hate";
        }
        if (rb6.isChecked()) {
            code = "other";
        }
        if (code != null) {
            d.dismiss();
            activity.showProgress();
            String text = null;
            if (rb6.isChecked()) {
                text = et.getText().toString();
            }
            // 0 = post, 1 = comment, 2 = dialog; mode 3 only notifies the callback
            if (postOrDialogMode == 0) {
                // ReportListener takes no callback; the comment and dialog listeners forward true
                // to callback on success.
                activity.getRequestManager().report(id, new Report(code, text, kind), new ReportListener(String.class, activity));
            } else if (postOrDialogMode == 1) {
                activity.getRequestManager().reportComment(id, new ReportComment(code, text, kind), new ReportCommentListener(String.class, activity, callback));
            } else if (postOrDialogMode == 2) {
                activity.getRequestManager().reportDialog(id, new ReportDialog(code, text, kind), new ReportAccountListener(String.class, activity, callback));
            } else if (postOrDialogMode == 3) {
                if (callback != null) {
                    callback.onResponse(true);
                }
            }

        } else {
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, activity.getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG).show();
            }
        }
    }

    private static void toggleReportPostOtherText(EditText et, CompoundButton button, boolean checked) {
        if (checked) {
            et.setVisibility(View.VISIBLE);
        } else {
            et.setVisibility(View.GONE);
        }
    }

    /**
     * Same reason mapping as submitReport. Only mode 0 sends a request, and it passes kind as a
     * separate argument to reportPost instead of inside the Report body.
     */
    private static void submitPostReport(RadioButton rb1, RadioButton rb2, RadioButton rb3, RadioButton rb4, RadioButton rb0, RadioButton rb5, RadioButton rb6, Dialog d, BaseMediaActivity activity, EditText et, int postOrDialogMode, String id, int kind, View v) {
        String code = null;
        if (rb1.isChecked()) {
            code = "porn";
        }
        if (rb2.isChecked()) {
            code = "violence";
        }
        if (rb3.isChecked()) {
            code = "spam";
        }
        if (rb4.isChecked()) {
            code = "like_abuse";
        }
        if (rb0.isChecked()) {
            code = "wrong_language";
        }
        if (rb5.isChecked()) {
            code = "hate";
        }
        if (rb6.isChecked()) {
            code = "other";
        }
        if (code != null) {
            d.dismiss();
            activity.showProgress();
            String text = null;
            if (rb6.isChecked()) {
                text = et.getText().toString();
            }
            if (postOrDialogMode == 0) {
                activity.getRequestManager().reportPost(id, kind, new Report(code, text), new ReportPostListener(String.class, activity));
            }
        }
    }

    private static void toggleTemplateOtherText(EditText et, CompoundButton button, boolean checked) {
        if (checked) {
            et.setVisibility(View.VISIBLE);
        } else {
            et.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the template reasons, then dismisses and reports true to the callback. The code and
     * text are worked out but not sent anywhere.
     */
    private static void submitTemplateReport(RadioButton rb1, RadioButton rb2, RadioButton rb3, RadioButton rb4, RadioButton rb5, Dialog d, EditText et, ResponseCallback callback, Activity activity, View v) {
        String code = null;
        if (rb1.isChecked()) {
            code = "nudify_sexual_activity";
        }
        if (rb2.isChecked()) {
            code = "violence";
        }
        if (rb3.isChecked()) {
            code = "spam";
        }
        if (rb4.isChecked()) {
            code = "harassment";
        }
        if (rb5.isChecked()) {
            code = "other";
        }
        if (code != null) {
            d.dismiss();
            String text = null;
            if (rb5.isChecked()) {
                text = et.getText().toString();
            }
            if (callback != null) {
                callback.onResponse(true);
            }
        } else {
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, activity.getResources().getString(R.string.Select_one_field), Toast.LENGTH_LONG).show();
            }
        }
    }

    private static void onDismissClicked(Dialog d, View b) { d.dismiss(); }


    /**
     * Opens on the third onboarding page; with null data, an empty LoginData is stored as the
     * previous login.
     */
    public static Dialog showRegisterDialog(BaseMediaActivity activity) { return createRegisterDialog(activity, null, false); }

    public static Dialog showRegisterDialogWithData(BaseMediaActivity activity, LoginData data) { return createRegisterDialog(activity, data, false); }


    /**
     * Message dialog with a custom OK label, an optional cancel button and an icon, and no
     * checkbox.
     */
    public static Dialog showMessageDialogWithTitle(Activity activity, CharSequence ss, String ok, ResponseCallback callback, ResponseCallback cancel, IconPosition iconPosition, int imageRes) { return createMessageDialog(activity, new SpannableStringBuilder(ss), ok, callback, cancel, false, iconPosition, imageRes); }

    /**
     * Post report with no callback; showReportPostDialog does not use the callback in any case.
     */
    public static void showReportDialogDefault(BaseMediaActivity activity, String id, int type, int kind) { showReportPostDialog(activity, id, type, kind, null); }

    public static void showUserReportDialogDefault(BaseMediaActivity activity, String id, int type) { showUserReportDialog(activity, id, type, null); }


    /**
     * A null root means the layout's own top-level layout parameters are not applied until the
     * view is attached to a parent.
     */
    public static View inflateLayout(Context context, int layoutId) { return LayoutInflater.from(context).inflate(layoutId, null); }

    /**
     * Passes R.color.red as the button background, which createYesCancelCheckboxDialog loads as a
     * solid red drawable.
     */
    public static Dialog showYesCancelRedDialog(Activity activity, String titleString, String description, String okString, String cancelString, String checkboxString, boolean showCheckBox, ResponseCallback okCallback, ResponseCallback cancelCallback) { return createYesCancelCheckboxDialog(activity, titleString, description, okString, cancelString, checkboxString, showCheckBox, R.color.red, okCallback, cancelCallback); }


    private static void dismissDialog(Dialog d, View b) { d.dismiss(); }

    private static void onRegisterCloseClicked(Dialog d, View b) { d.dismiss(); }


    /**
     * Public entry point for the private submitReport, passing every argument through unchanged.
     */
    public static void submitReportChoice(RadioButton rb1, RadioButton rb2, RadioButton rb3, RadioButton rb4, RadioButton rb0, RadioButton rb5, RadioButton rb6, Dialog d, BaseMediaActivity activity, EditText et, int postOrDialogMode, String id, int kind, ResponseCallback callback, View v) { submitReport(rb1, rb2, rb3, rb4, rb0, rb5, rb6, d, activity, et, postOrDialogMode, id, kind, callback, v); }
}
