/*
 * Lets the user choose a new nickname, checking it locally on each edit and then with the server,
 * and saves it only after the server has reported it available. The text watcher trims surrounding
 * spaces and enforces a length of 4 to 15, only lowercase letters, digits and spaces, and a
 * non-digit first character. It then calls validateNickname, and the nicknameAvailable flag and
 * the done button's background record the outcome. The done button sends updateAccount with only
 * the nickname set, stores the returned account in AppPreferences, logs user properties and
 * finishes with RESULT_OK. Every edit that reaches the checks resets the flag to false, so an
 * earlier availability result cannot be submitted.
 */
package com.solvonex.memasik.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.StatusResponse;

import java.util.regex.Pattern;

import storage.AppPreferences;
import app.api.mapper.AnalyticsLogger;
import app.api.mapper.AppResources;
import app.api.mapper.Dialogs;
import app.api.mapper.KeyboardUtils;
import app.api.mapper.NetworkErrorHandler;
import app.api.mapper.TextWatcherAdapter;

public class NicknameActivity extends BaseActivity {

    EditText nicknameInput;
    TextView nicknameMessage;
    TextView doneButton;
    ImageView infoIcon;

    /**
     * True only after the server reported the current text available; cleared by every edit that
     * reaches the checks.
     */
    boolean nicknameAvailable = false;
    /**
     * Holds the account whose token goes with both requests; it is replaced by the updated account
     * on success.
     */
    AppPreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_nickname);
        this.firebaseAnalytics.logEvent("nickname_view", new Bundle());
        this.session = new AppPreferences(this.getApplicationContext());
        this.nicknameInput = this.findViewById(R.id.nickname_input);
        this.nicknameMessage = this.findViewById(R.id.nickname_message);
        this.doneButton = this.findViewById(R.id.nickname_done);
        this.infoIcon = this.findViewById(R.id.iv_info);
        this.findViewById(R.id.nickname_back).setOnClickListener(view -> this.onBackPressed());
        this.nicknameInput.addTextChangedListener(new TextWatcherAdapter() {
                  @Override
                  public void onTextChanged(CharSequence text, int start, int before, int count) {
                      // Leading or trailing whitespace is removed by rewriting the field, which
                      // fires this watcher again with the trimmed text, and the checks run on that
                      // second call. The cursor is moved to the end because setText resets it.
                      if(!text.toString().trim().equals(text.toString())) {
                          String initialText = text.toString().trim();
                          nicknameInput.setText(initialText);
                          nicknameInput.setSelection(initialText.length());
                      } else {
                          // State is cleared before any check, so each failing rule leaves the
                          // done button gray and taps on it ignored.
                          nicknameAvailable = false;
                          nicknameMessage.setText("");
                          doneButton.setBackgroundResource(R.drawable.btn_rounded_full_gray_40);
                          // Length counts characters: "abc" is rejected and "abcd" passes, while
                          // 16 characters is the first length rejected below.
                          if(text.length() < 4) {
                              nicknameMessage.setText(getResources().getString(R.string.Must_be_at_least));
                              nicknameMessage.setTextColor(getResources().getColor(R.color.red));
                              return;
                          }
                          if(text.length() > 15) {
                              nicknameMessage.setText(getResources().getString(R.string.Must_be_less_than_15));
                              nicknameMessage.setTextColor(getResources().getColor(R.color.red));
                              return;
                          }
                          // Only lowercase ASCII letters, digits and spaces are accepted; since
                          // the text is already trimmed, spaces can only sit inside, e.g. "mr
                          // bean" passes and "Bean" fails on its uppercase letter.
                          if(Pattern.compile("^[a-z\\d ]+$").matcher(((CharSequence)text).toString()).matches()) {
                              // A leading digit is rejected even though the pattern allows digits,
                              // e.g. "1abc".
                              if(Character.isDigit(text.charAt(0))) {
                                  nicknameMessage.setText(getResources().getString(R.string.Shouldnt_start_from_a_number));
                                  nicknameMessage.setTextColor(getResources().getColor(R.color.red));
                              } else {
                                  // Each edit that passes the local checks sends its own request.
                                  // Only a reply for the text still in the field changes the state shown.
                                  final String requestedNickname = text.toString();
                                  getRequestManager().validateNickname(session.getAccount().getToken(), requestedNickname, new LogListener<StatusResponse>(StatusResponse.class) {
                                            public void response(com.solvonex.memasik.api.response.StatusResponse statusResponse) {
                                                if(!requestedNickname.equals(NicknameActivity.this.nicknameInput.getText().toString())) {
                                                    return;
                                                }
                                                handleStatus(statusResponse);
                                            }

                                            @Override
                                            public void error(VolleyError volleyError, String errorMessage) {
                                                if(!requestedNickname.equals(NicknameActivity.this.nicknameInput.getText().toString())) {
                                                    return;
                                                }
                                                NicknameActivity.this.nicknameAvailable = false;
                                                NicknameActivity.this.doneButton.setBackgroundResource(R.drawable.btn_rounded_full_gray_40);
                                                NetworkErrorHandler.showErrorToast(NicknameActivity.this, volleyError);
                                            }

                          void handleStatus(com.solvonex.memasik.api.response.StatusResponse statusResponse) {
                                                // Any status other than "available" counts as taken.
                                                if(statusResponse.getStatus().equals("available")) {
                                                    NicknameActivity.this.nicknameAvailable = true;
                                                    NicknameActivity.this.doneButton.setBackgroundResource(R.drawable.btn_rounded_green_40);
                                                    NicknameActivity.this.nicknameMessage.setText(NicknameActivity.this.getResources().getString(R.string.Nickname_is_available));
                                                    NicknameActivity.this.nicknameMessage.setTextColor(NicknameActivity.this.getResources().getColor(R.color.green));
                                                    return;
                                                }
                                                NicknameActivity.this.nicknameAvailable = false;
                                                NicknameActivity.this.doneButton.setBackgroundResource(R.drawable.btn_rounded_full_gray_40);
                                                NicknameActivity.this.nicknameMessage.setText(NicknameActivity.this.getResources().getString(R.string.Nickname_is_not_available));
                                                NicknameActivity.this.nicknameMessage.setTextColor(NicknameActivity.this.getResources().getColor(R.color.red));
                                            }
                                        });
                              }
                          } else {
                              nicknameMessage.setText(getResources().getString(R.string.Must_contain_only_letters));
                              nicknameMessage.setTextColor(getResources().getColor(R.color.red));
                          }
                      }
                  }
        });
        this.doneButton.setOnClickListener(view -> {
            // Taps do nothing until the server has confirmed the text currently in the field.
            if(nicknameAvailable) {
                // Only the nickname is set on the request body.
                AccountResponse account = new AccountResponse();
                account.setNickname(NicknameActivity.this.nicknameInput.getText().toString());
                NicknameActivity.this.getRequestManager().updateAccount(NicknameActivity.this.session.getAccount().getToken(), account, new LogListener<AccountResponse>(AccountResponse.class) {
                          @Override
                          public void response(AccountResponse account) {
                              NicknameActivity.this.firebaseAnalytics.logEvent("nickname_success", new Bundle());
                              KeyboardUtils.hideKeyboard(NicknameActivity.this);
                              // The server's copy replaces the stored account.
                              NicknameActivity.this.session.setAccount(account);
                              String nickname = account.getNickname();
                              // User properties are logged only when the returned account carries
                              // a nickname, and only then is the flag recording that they were set
                              // stored.
                              if(nickname != null) {
                                  AnalyticsLogger.logParams(
                                      NicknameActivity.this, "nickname", nickname,
                                      "account_id", String.valueOf(account.getId()),
                                      "createdAt", String.valueOf(account.getCreatedAt()),
                                      "premium", String.valueOf(NicknameActivity.this.session.isBaseFeatureEnabled()),
                                      "editor_mode", String.valueOf(NicknameActivity.this.session.isEasyMode()),
                                      "theme", AppResources.getThemeName(NicknameActivity.this)
                                  );
                                  NicknameActivity.this.session.setUserPropertiesSet(true);
                              }
                              // RESULT_OK tells the caller the nickname was changed.
                              NicknameActivity.this.setResult(-1);
                              NicknameActivity.this.finish();
                          }

                          @Override
                          public void error(VolleyError volleyError, String errorMessage) {
                              // The server's "nickname_change_limit" message gets its own toast,
                              // and every other error uses the generic network toast; the screen
                              // stays open either way.
                              if("nickname_change_limit".equals(errorMessage)) {
                                  Toast.makeText(NicknameActivity.this, NicknameActivity.this.getResources().getString(R.string.already_changed_nickname), Toast.LENGTH_LONG).show();
                              } else {
                                  NetworkErrorHandler.showErrorToast(NicknameActivity.this, volleyError);
                              }
                          }
                });
            }
        });
        this.infoIcon.setOnClickListener(view -> Dialogs.showPopupMenu(NicknameActivity.this, NicknameActivity.this.infoIcon, s -> NicknameActivity.this.verifyNickname((String) s), getString(R.string.Nickname_must_be)));
    }

    private void verifyNickname(String message) {
        message.equals(getString(R.string.Nickname_must_be));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the screen pauses, including when it finishes after
        // saving.
        KeyboardUtils.hideKeyboard(this);
    }
}
