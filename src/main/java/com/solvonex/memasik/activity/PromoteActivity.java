/*
 * Lets the user spend coins from their balance to move one post to a better place in a ranking.
 * onCreate reads a WrappedPost from the intent and fills a preview card. It then asks the server
 * for the minimum amount, a suggested amount, and the current and suggested places. The suggested
 * amount is written into the amount field, and every later change to that field sends a prediction
 * request. The promote button checks the typed amount against the minimum and the stored cash
 * before sending the promote request. On success it stores the returned account and the promote
 * flags and finishes with RESULT_OK. minimumCoins and predictedPlace are shared by all three
 * network callbacks.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.AccountPromoteResponse;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.Predict;
import com.solvonex.memasik.api.response.PredictResponse;
import com.solvonex.memasik.api.response.SuggestResponse;
import com.solvonex.memasik.api.response.WrappedPost;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.solvonex.memasik.images.ImageLoader;
import storage.AppPreferences;
import app.api.mapper.AnalyticsLogger;
import app.api.mapper.MemeUtils;

public class PromoteActivity extends BaseActivity {

    View preview;                           // Превью поста

    TextView balanceText;                   // Сумма на балансе пользователя

    TextView errorText;                     // Текст ошибки, когда пытаемся ввести сумму меньше минимальной

    TextView postText;                      // Текст превью

    View errorDivider;                      // Разделитель, подсвечиваемый при ошибке

    EditText coinsInput;                    // Поле для ввода суммы продвижения

    TextView placeText;                     // Текст, показывающий, на какое место выйдет пост

    TextView currentPlaceText;              // Текущее место поста

    ImageView postImage;                    // Фото в посте превью

    TextView promoteButton;                 // Кнопка продвижения

    TextView postDate;                      // Время постинга поста
    TextView postProfileNickname;           // Ник профиля
    ImageView postProfileImage;             // Авка профиля
    AppPreferences userSession;             // Хранилище данных юзера
    /**
     * Written both by the suggestion reply and by every prediction reply, so it holds whichever
     * answer arrived last; the promote success handler saves it only when it lies between 1 and
     * 15.
     */
    int predictedPlace;                     // Предполагаемое место в ТОПе

    Post post;                              // Пост, заврапленный в WrappedPost

    /**
     * Stays 0 until the suggestion reply arrives, so before then any non-negative amount passes
     * the minimum check.
     */
    int minimumCoins = 0;                   // Минимальное кол-во валюты, выставленное сервером клиенту

    ProgressBar progressBar;                // Показ прогресса загрузки

    TextView monopolyErrorText;             // Текст ошибки монополии

    View postVip;                           // Иконка вип-поста превью


    /**
     * Показывает примерное место, на которое выйдет пост, если будет
     * оплачена указанная сумма
     *
     * @param coins сумма, которую ввёл пользователь
     */
    private void predictPlace(final Post post, final int coins) {
        // With no post nothing is sent and the spinner stays as it was. Several requests can be in
        // flight while the user types, and each reply overwrites the place text.
        if (post != null) {
            progressBar.setVisibility(View.VISIBLE);
            getRequestManager().predictPromote(userSession.getAccount().getToken(),
                    new Predict(post.getId(), coins),
                    new LogListener<PredictResponse>(PredictResponse.class) {

                        public void handlePredictResponse(final PredictResponse response) {
                            progressBar.setVisibility(View.GONE);
                            // Compares the amount captured when this request was made, not the
                            // current field text. For example, with minimumCoins 50 and coins 30
                            // the divider turns red and the minimum text is shown.
                            if (coins < minimumCoins) {
                                errorDivider.setBackgroundColor(ContextCompat.getColor(PromoteActivity.this, R.color.red));
                                errorText.setText(getString(R.string.Minimum_coin_amount, String.valueOf(minimumCoins)));
                                errorText.setVisibility(View.VISIBLE);
                            } else {
                                errorDivider.setBackgroundColor(ContextCompat.getColor(PromoteActivity.this, R.color.full_gray));
                                errorText.setVisibility(View.GONE);
                            }
                            predictedPlace = response.getPredicted_place();
                            placeText.setText(response.getPredicted_place() + " " + getString(R.string.place));
                        }

                        @Override
                        public void error(VolleyError error, @Nullable String errorCode) {
                            progressBar.setVisibility(View.GONE);
                            // Only a server code of monopoly_error is shown inline. Any other
                            // code, a missing code or a null error falls back to noInternet().
                            if (error != null) {
                                String code = LogListener.getErrorCode(error);
                                if (code != null) {
                                    switch (code) {
                                        case "monopoly_error": {
                                            monopolyErrorText.setVisibility(View.VISIBLE);
                                            AnalyticsLogger.logSimpleEvent(PromoteActivity.this, "promote_monopoly_error");
                                            break;
                                        }

                                        default: {
                                            noInternet();
                                            break;
                                        }
                                    }
                                } else {
                                    noInternet();
                                }

                            } else {
                                noInternet();
                            }
                        }

                        @Override
                        public void response(PredictResponse response) {
                            handlePredictResponse(response);
                        }
                    });
        }
    }


    /**
     * Продвижение за памкоины
     *
     * @param textCoins сумма в виде <code>String</code>
     *                  полученная из <code>EditText</code>
     */
    private void promoteWithCoins(final String textCoins) {
        // A null or empty field shows the not-enough toast without opening the shop.
        if (textCoins != null && !textCoins.isEmpty()) {
            final int coins =
                    parseCoins(textCoins);
            // The amount must be at least minimumCoins and at most the stored cash. For example,
            // with a minimum of 50 and cash of 200, an amount of 120 is sent, while 40 or 250
            // shows the toast and opens the shop. Text that does not parse becomes
            // Integer.MAX_VALUE, which fails the cash check.
            if (minimumCoins <= coins &&
                    parseCoins(coinsInput.getText().toString())
                            <= userSession.getCash() && post != null) {
                // showProgress here is matched by hideProgress in both the success and the error
                // handler.
                showProgress();
                getRequestManager().promote(userSession.getAccount().getToken(),
                        new Predict(post.getId(), coins),
                        new LogListener<AccountPromoteResponse>(AccountPromoteResponse.class) {

                            public void handlePromoteResponse(final AccountPromoteResponse response) {

                                AnalyticsLogger.logSimpleEvent(PromoteActivity.this, "promote_success");
                                // The account returned by the server replaces the stored one, so
                                // the balance the app shows afterwards comes from this response.
                                userSession.setAccount(response.getAccount());
                                // 0 means no suggestion or prediction has answered yet, so nothing
                                // is stored in that case.
                                if (predictedPlace != 0 && predictedPlace <= 15) {
                                    userSession.setPromotePlace(predictedPlace);
                                }
                                hideProgress();
                                userSession.setNewPromote(true);
                                // The post's language code becomes a stored Locale alongside the
                                // new-promote flag.
                                userSession.setPostLocale(new Locale(post.getLanguage()));
                                Toast.makeText(PromoteActivity.this,
                                        R.string.Your_post_in_promotion_now, Toast.LENGTH_LONG).show();
                                // The result is set before onBackPressed finishes the activity, so
                                // the caller receives RESULT_OK.
                                setResult(RESULT_OK);
                                onBackPressed();
                            }

                            @Override
                            public void error(VolleyError error, @Nullable String errorCode) {
                                hideProgress();
                                if (error != null) {
                                    String code = LogListener.getErrorCode(error);
                                    // Three server codes have their own messages; any other code
                                    // calls noInternet(). Here a null error or null code only
                                    // hides the progress.
                                    if (code != null) {
                                        switch (code) {
                                            case "not_enough_coins": {
                                                Toast.makeText(PromoteActivity.this,
                                                        R.string.not_enough_memecoins, Toast.LENGTH_LONG).show();
                                                break;
                                            }

                                            case "wrong_coins_amount": {
                                                Toast.makeText(PromoteActivity.this,
                                                        R.string.Wrong_coins_amount, Toast.LENGTH_LONG).show();
                                                break;
                                            }

                                            case "monopoly_error": {
                                                monopolyErrorText.setVisibility(View.VISIBLE);
                                                AnalyticsLogger.logSimpleEvent(PromoteActivity.this, "promote_monopoly_error");
                                                break;
                                            }

                                            default: {
                                                noInternet();
                                                break;
                                            }
                                        }
                                    }

                                }
                            }

                            @Override
                            public void response(AccountPromoteResponse response) {
                                handlePromoteResponse(response);
                            }
                        });
            } else {
                showNotEnoughCoins();
                openShop();
            }
        } else {
            showNotEnoughCoins();
        }

    }


    /** An amount too large for an int counts as more than any balance. */
    private static int parseCoins(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // Also catches empty text and non-digit input. Callers rely on MAX_VALUE being larger
            // than any balance; negative text such as "-5" parses normally and is left to the
            // minimum check.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Открывает экран магазина
     */
    private void openShop() {
        AnalyticsLogger.logSimpleEvent(this, "promote_open_shop");
        // The shop is chosen inside SingleFragmentActivity by the "fragment" extra value "shop".
        Intent intent = new Intent(this, SingleFragmentActivity.class)
                .putExtra("fragment", "shop");
        startActivity(intent);
    }


    /**
     * Запрашивает предлагаемую сумму продвижения для данного поста
     * и минимальную цену
     */
    private void suggestPlace(final Post post) {
        // With no post nothing is requested, so the minimum stays 0 and the field stays empty.
        if (post != null) {
            showProgress();
            getRequestManager().suggestPromote(userSession.getAccount().getToken(),
                    new Predict(post.getId()),
                    new LogListener<SuggestResponse>(SuggestResponse.class) {

                        public void handleSuggestResponse(final SuggestResponse response) {
                            hideProgress();
                            // minimumCoins is set before the field text changes. That way, the
                            // prediction that setText triggers at once through the watcher already
                            // compares against the new minimum.
                            minimumCoins = response.getMINIMUM_COINS();
                            coinsInput.setText(String.valueOf(response.getSUGGESTED_COINS()));
                            // This check compares the stored balance, not the typed amount, with
                            // the minimum. For example, with a minimum of 50 and cash of 30 the
                            // field is marked red even before the user types.
                            if (userSession.getCash() < minimumCoins) {
                                errorDivider.setBackgroundColor(ContextCompat.getColor(PromoteActivity.this, R.color.red));
                                errorText.setText(getString(R.string.Minimum_coin_amount, String.valueOf(minimumCoins)));
                                errorText.setVisibility(View.VISIBLE);
                            } else {
                                errorDivider.setBackgroundColor(ContextCompat.getColor(PromoteActivity.this, R.color.full_gray));
                                errorText.setVisibility(View.GONE);
                            }
                            // The suggested place is taken from this reply, but the prediction
                            // started by the setText above may answer later and replace it.
                            predictedPlace = response.getSuggested_place();
                            placeText.setText(response.getSuggested_place() + " " + getString(R.string.place));
                            // The current place is set only here, once per screen, and predictions
                            // do not change it.
                            currentPlaceText.setText(getString(R.string.You_are_on_place, String.valueOf(response.getCurrent_place())));
                        }

                        @Override
                        public void error(VolleyError error, @Nullable String errorCode) {
                            progressBar.setVisibility(View.GONE);
                            hideProgress();
                            if (error != null) {
                                String code = LogListener.getErrorCode(error);
                                if (code != null) {
                                    switch (code) {
                                        case "monopoly_error": {
                                            monopolyErrorText.setVisibility(View.VISIBLE);
                                            AnalyticsLogger.logSimpleEvent(PromoteActivity.this, "promote_monopoly_error");
                                            break;
                                        }

                                        default: {
                                            noInternet();
                                            break;
                                        }
                                    }
                                } else {
                                    noInternet();
                                }

                            } else {
                                noInternet();
                            }
                        }

                        @Override
                        public void response(SuggestResponse response) {
                            handleSuggestResponse(response);
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_promote);
        AnalyticsLogger.logSimpleEvent(this, "promote_view");
        // May be null. In that case post stays null and the preview stays hidden. The suggest and
        // predict calls then send nothing, and the promote button shows the not-enough toast and
        // opens the shop whenever the field has text.
        WrappedPost wrappedPost = (WrappedPost) getIntent().getSerializableExtra("post");
        userSession = new AppPreferences(this);
        balanceText = (TextView) findViewById(R.id.promote_balance);
        preview = findViewById(R.id.preview);
        coinsInput = (EditText) findViewById(R.id.et_coins);
        placeText = (TextView) findViewById(R.id.tv_promote_place);
        currentPlaceText = (TextView) findViewById(R.id.tv_current_place);
        errorText = (TextView) findViewById(R.id.tv_error);
        promoteButton = (TextView) findViewById(R.id.promote);
        errorDivider = findViewById(R.id.divider_error);
        postImage = (ImageView) findViewById(R.id.post_image);
        postText = (TextView) findViewById(R.id.post_text);
        postProfileImage = (ImageView) findViewById(R.id.post_profile_image);
        postProfileNickname =
                (TextView) findViewById(R.id.post_profile_nickname);
        postDate = (TextView) findViewById(R.id.post_date);
        postVip = findViewById(R.id.post_vip);
        progressBar = (ProgressBar) findViewById(R.id.progress_small);
        monopolyErrorText = (TextView) findViewById(R.id.antimonopoly_error_text);
        // Shows the cached balance at once; onResume refreshes it again later.
        balanceText.setText(userSession.getCashText());

        if (wrappedPost != null) {
            post = wrappedPost.getPost();
            preview.setVisibility(View.VISIBLE);
            String imageLink = post.getImageLink();
            String postDescription = post.getDescription();
            ArrayList<String> urls = new ArrayList<>();
            String youtubeLink = "";
            if (post.getDescription() != null && !post.getDescription().isEmpty()) {
                postText.setVisibility(View.VISIBLE);
                postText.setText(postDescription);
                // Links are pulled out of the description, and YouTube ones are checked for a
                // video id.
                urls = MemeUtils.extractLinks(postDescription);
                for (String link : urls) {
                    if (link.contains("youtube.com") || link.contains("youtu.be")) {
                        // The lookbehind keeps only the part after watch?v=, /videos/, /embed/ or
                        // youtu.be/, up to the first &, # or ?. For example, youtu.be/abc123?t=5
                        // gives abc123. When several links match, the last one wins.
                        Pattern compiledPattern =
                                Pattern.compile("(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*");
                        final Matcher matcher = compiledPattern.matcher(link);
                        if (matcher.find()) {
                            youtubeLink = matcher.group();
                        }
                    }
                }
            } else {
                postText.setVisibility(View.GONE);
            }
            // The YouTube thumbnail is used only when the post has no image link of its own and a
            // video id was found.
            if (!youtubeLink.isEmpty() && imageLink.isEmpty()) {
                imageLink = "https://img.youtube.com/vi/" + youtubeLink + "/0.jpg";
                ImageLoader.with(this).load(imageLink)
                        .centerCrop().into(postImage);
            } else {
                ImageLoader.with(this).load(imageLink)
                        .centerCrop().into(postImage);
            }
            // The VIP mark appears for an author with an active subscription or the VIP flag set.
            if (post.getAccount() != null && (post.getAccount().getVipSubscription().isActive() || post.getAccount().isVip())) {
                postVip.setVisibility(View.VISIBLE);
            } else {
                postVip.setVisibility(View.GONE);
            }
            // Authors with no profile image or with an active ban get the default avatar.
            if (post.getAccount() != null && post.getAccount().getProfileImage() != null &&
                    !post.getAccount().isBanUntilNow()) {
                ImageLoader.with(this).load(userSession.getAccount().getProfileImage())
                        .circleCrop().into(postProfileImage);
            } else {
                postProfileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_default));
            }
            if (post.getAccount() != null && post.getAccount().getNickname() != null) {
                postProfileNickname.setText(post.getAccount().getNickname());
            } else {
                postProfileNickname.setText(getResources().getString(R.string.No_Name));
            }
            // The ISO creation time is parsed and then shown relative to now.
            postDate.setText(MemeUtils.formatRelativeDateTime(this,
                    MemeUtils.parseIsoDate(post.getCreatedAt())));
            // The back button gets its listener only when a post was passed in.
            findViewById(R.id.promote_back).setOnClickListener(v -> onBackPressed());
        }

        balanceText.setOnClickListener(v -> { //Открываем экран магазина
            openShop();
        });
        coinsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A cleared field sends no prediction, while unparseable text sends
                // Integer.MAX_VALUE as the amount.
                if (s != null && !s.toString().isEmpty()) {
                    predictPlace(post, parseCoins(s.toString()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        promoteButton.setOnClickListener(v -> {
            AnalyticsLogger.logSimpleEvent(this, "promote_click");
            // The raw field text is passed on, so the empty-text and parse checks happen inside
            // promoteWithCoins.
            promoteWithCoins(coinsInput.getText().toString());
        });
        // Called after the watcher is attached, so writing the suggested amount into the field
        // also starts a prediction.
        suggestPlace(post);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the balance on return, for example from the shop opened by openShop or the
        // balance tap.
        balanceText.setText(userSession.getCashText());
    }

    private void showNotEnoughCoins() {
        toast(getString(R.string.not_enough_memecoins));
    }

}
