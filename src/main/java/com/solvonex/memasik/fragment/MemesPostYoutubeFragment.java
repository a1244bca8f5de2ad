/*
 * Binds one post of a scrolling list to a reusable card, showing either the post's image or, when
 * the description links to a YouTube video, hiding the image and remembering the video id. On each
 * bind the holder takes its shared collaborators from the adapter (session settings, hosting
 * activity, optional menu anchor view, login data), fills the text, counters and avatar, and wires
 * taps to the profile, likes list, share, gifts and an overflow menu. Likes are applied
 * optimistically: the post flips locally and the list redraws, then the server result goes to the
 * item listener, or an error flips the like back. Binding the second-to-last item also signals the
 * listener so more items can be fetched.
 */
package com.solvonex.memasik.fragment;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestOptions;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.DonatersActivity;
import com.solvonex.memasik.activity.EditTagsActivity;
import com.solvonex.memasik.activity.LikesListActivity;
import com.solvonex.memasik.activity.ProfileFragmentActivity;
import com.solvonex.memasik.activity.BaseActivity;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.GiftsMap;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.PostN;
import com.solvonex.memasik.data.LoginData;
import com.solvonex.memasik.data.MessageEvent;
import com.solvonex.memasik.images.ImageLoader;
import com.solvonex.memasik.util.ErrorHandler;
import app.api.mapper.Dialogs;
import app.api.mapper.DisplayUtils;
import com.solvonex.memasik.util.GiftsMapBuilder;
import com.solvonex.memasik.util.ShareUtils;
import com.solvonex.memasik.util.ItemEventListener;
import app.api.mapper.AnalyticsLogger;
import com.solvonex.memasik.util.PostFormatter;
import com.solvonex.memasik.util.SessionStore;
import com.solvonex.memasik.view.TagGroup;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves only as the outer container for PostViewHolder; it declares nothing else of its own.
 */
public class MemesPostYoutubeFragment extends BaseFragment {

    /**
     * One instance is reused for many posts, so bind must reset or overwrite every per-post view
     * and field. The exception is loading: it is held per holder, not per post, so while one like
     * request is pending this holder starts no other like, even after being rebound.
     */
    public static class PostViewHolder extends BindAdapter.BindViewHolder<Post> {

        ImageView image;
        View root;
        View dots;
        ImageView like;
        protected TextView commentsCount;
        protected TextView likeCount;
        ImageView share;
        View vip;
        TextView text;
        TextView likesList;
        TextView nickname;
        TextView date;
        ImageView profileImage;

        TagGroup tagGroup;
        TextView gift;
        /**
         * Set just before the like request and cleared in both callbacks, so at most one like
         * request runs per holder at a time.
         */
        boolean loading = false;
        /**
         * An empty string means no YouTube link was found. bind clears it first so a previous
         * post's id cannot carry over.
         */
        String ytId = "";

        public PostViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.post_image);
            tagGroup = (TagGroup) itemView.findViewById(R.id.tagsView);
            text = (TextView) itemView.findViewById(R.id.post_text);
            like = (ImageView) itemView.findViewById(R.id.post_like);
            likeCount = (TextView) itemView.findViewById(R.id.post_like_count);
            share = (ImageView) itemView.findViewById(R.id.post_share);
            profileImage = (ImageView) itemView.findViewById(R.id.post_profile_image);
            nickname = (TextView) itemView.findViewById(R.id.post_profile_nickname);
            date = (TextView) itemView.findViewById(R.id.post_date);
            dots = itemView.findViewById(R.id.post_dots);
            commentsCount = (TextView) itemView.findViewById(R.id.post_comment_count);
            likesList = (TextView) itemView.findViewById(R.id.liked_list_text);
            vip = itemView.findViewById(R.id.post_vip);
            gift = (TextView) itemView.findViewById(R.id.post_donat_count);
            // Gives the image a fixed 2:1 box whatever the bitmap size. For example, a 1080 px
            // wide screen gives a height of 540 px.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(DisplayUtils.getScreenWidth()/2.0F));
            image.setLayoutParams(params);
            params.addRule(RelativeLayout.BELOW, R.id.post_text);
            params.setMargins(0, DisplayUtils.dpToPixelsInt(16), 0, 0);
            root = itemView;
        }

        /**
         * Acts only when checkSignedIn passes and no request is in flight. It refuses likes on the
         * user's own post with a toast. Otherwise it toggles locally first, then asks the server
         * to like or unlike, sending the device's time zone id.
         */
        private void handleLike(BaseActivity activity,
                                SessionStore.DoodleSettings settings,
                                LoginData account,
                                Post post,
                                BindAdapter adapter,
                                ItemEventListener event,
                                int position,
                                View view) {
            if (activity.checkSignedIn(settings, 0, account) && !loading) {
                if (settings.getAccount().getId() != post.getAccount().getId()) {
                    Log.d("oO", "like");
                    loading = true;
                    // The local flip happens before the request so the heart updates at once. The
                    // error path flips it again, so these two toggles must stay paired or the
                    // displayed state drifts from the server's.
                    post.toggleLike();
                    adapter.notifyDataSetChanged();
                    activity.getRequestManager().likeUnlike(settings.getAccount().getToken(),
                            post.getId(),
                            TimeZone.getDefault().getID(),
                            new LogListener<PostN>(PostN.class) {
                                @Override
                                public void response(PostN response) {
                                    Log.d("oO", "like done");
                                    loading = false;
                                    // Hands the server's PostN and the bound position to the
                                    // listener, then logs the like with the tab name, post id and
                                    // account id.
                                    if (event != null)
                                        event.onEvent(response, position);
                                    AnalyticsLogger.logEventWithParams(activity, "like_post",
                                            "tab_name", settings.getTabName(),
                                            "post_id", String.valueOf(post.getId()),
                                            "account_id", String.valueOf(settings.getAccount().getId()));
                                }

                                @Override
                                public void error(VolleyError error, String message) {
                                    // Cleared before the activity check so a failed request can
                                    // never leave the holder unable to like again.
                                    loading = false;
                                    if (activity != null) {
                                        post.toggleLike();
                                        adapter.notifyDataSetChanged();
                                        ErrorHandler.handleError(activity, error);
                                    }
                                }
                            });
                } else {
                    Toast.makeText(activity,
                            getString(R.string.Self_like_prohibitet),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Uses the holder's context and passes the whole account object as the "account" extra.
         */
        public void openProfile(AccountResponse account) {
            context.startActivity(new Intent(context, ProfileFragmentActivity.class)
                    .putExtra("account", account));
        }

        public ArrayList<String> pullLinks(String text) {
            ArrayList<String> links = new ArrayList<String>();

            String regex = "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(text);
            while(m.find()) {
                String urlStr = m.group();
                // Strip surrounding parentheses from links written as "(url)"
                if (urlStr.startsWith("(") && urlStr.endsWith(")"))
                {
                    urlStr = urlStr.substring(1, urlStr.length() - 1);
                }
                links.add(urlStr);
            }
            return links;
        }

        @Override
        public void bind(Post s, int position, ItemEventListener event, BindAdapter adapter) {
            // The adapter works as a typed store shared by all holders. dots may be null, and then
            // the card's own overflow view from the layout stays in use.
            SessionStore.DoodleSettings settings = adapter.getData(SessionStore.DoodleSettings.class);
            BaseActivity activity = adapter.getData(BaseActivity.class);
            View dots = adapter.getData(View.class);
            LoginData account = adapter.getData(LoginData.class);

            // Fires the load-more signal with a null payload. With 10 items it fires when position
            // 8 is bound. With a single item the target is -1, so it never fires.
            if (event != null && position == adapter.getList().size() - 2) {
                event.onEvent(null, position);
            }
            if (dots != null)
                this.dots = dots;
            String profileImageUrl = s.getImageLink();
            String description = s.getDescription();
            // Reset before parsing so a post without a video shows its image even if this holder
            // last showed a video post.
            ytId = "";
            ArrayList<String> urlList = new ArrayList<>();
            if (s.getDescription() != null && !s.getDescription().isEmpty()) {
                text.setVisibility(View.VISIBLE);
                text.setText(description);
                urlList = pullLinks(description);
                // Extracts the YouTube video id from links in the description
                Pattern compiledPattern = Pattern.compile("(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*");
                for (String str1 : urlList) {
                    if (str1.contains("youtube.com") || str1.contains("youtu.be")) {
                        Matcher matcher = compiledPattern.matcher(str1);
                        if (matcher.find()) {
                            ytId = matcher.group();
                        }
                    }
                }

                text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        PostFormatter.copyToClipboard(context, s.getDescription());
                        // Returning false leaves the long press unconsumed after copying the
                        // description.
                        return false;
                    }
                });
            } else {
                text.setVisibility(View.GONE);
            }
            // profileImageUrl holds the post's own image link, not the avatar. The image is loaded
            // only when no video id was found.
            if (!ytId.isEmpty()) {
                image.setVisibility(View.GONE);
            }
            else {
                image.setVisibility(View.VISIBLE);
                ImageLoader.withView(image).load(profileImageUrl).centerCrop().into(image);
            }
            // The VIP badge shows if either the subscription is active or the account flag is set.
            if (s.getAccount().getVipSubscription().isActive() || s.getAccount().isVip()) {
                vip.setVisibility(View.VISIBLE);
            } else {
                vip.setVisibility(View.GONE);
            }
            // Banned accounts and accounts without a profile image fall back to the default
            // avatar.
            if (s.getAccount() != null
                    && s.getAccount().getProfileImage() != null
                    && !s.getAccount().isBanUntilNow()) {
                ImageLoader.withContext(context).load(s.getAccount().getProfileImage()).centerCrop()
                        .apply(RequestOptions.circleCropTransform()).into(profileImage);
            } else {
                profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_default));
            }
            if (s.getAccount() != null
                    && s.getAccount().getNickname() != null) {
                nickname.setText(s.getAccount().getNickname());
            } else {
                nickname.setText(context.getResources().getString(R.string.No_Name));
            }
            date.setText(PostFormatter.formatDate(context, PostFormatter.parseDate(s.getCreatedAt())));

            likeCount.setText(s.getUpvotesCount() + "");
            if (s.isUpvotedByOwn()) {
                like.setImageResource(R.drawable.ic_like_filled);
            } else {
                like.setImageResource(R.drawable.ic_like);
            }
            // A gift count of zero hides the counter entirely instead of showing "0".
            if (s.getGiftsCount() == 0) {
                gift.setVisibility(View.GONE);
            } else {
                gift.setVisibility(View.VISIBLE);
                gift.setText(String.valueOf(s.getGiftsCount()));
            }

            // A new listener is built on every bind so a tap acts on the post and position bound
            // now, not on those of an earlier bind of this holder.
            LikeClickListener likeClickListener = new LikeClickListener(this, activity, settings, account, s, adapter, event, position);
            like.setOnClickListener(likeClickListener);
            // Tags are shown only when the adapter supplied an anchor view and the post has tags.
            // A tapped non-null tag is forwarded to the listener with the position.
            if (dots != null && s.getTags() != null && !s.getTags().isEmpty()) {
                tagGroup.setVisibility(View.VISIBLE);
                tagGroup.set(s.getTags());
                tagGroup.setOnTagClickListener(tag -> {
                    if (tag != null && event != null) {
                        event.onEvent(tag, position);
                    }
                });
            } else {
                tagGroup.setVisibility(View.GONE);
            }
            SpannableString str = PostFormatter.buildLikesText(s, context);
            // Hidden when the built text is null or empty. The text is then built a second time
            // for display.
            if (str == null || str.toString().isEmpty() || !(str.length() > 0)) {
                likesList.setVisibility(View.GONE);
            } else {
                likesList.setVisibility(View.VISIBLE);
                likesList.setText(PostFormatter.buildLikesText(s, context));
            }

            likesList.setOnClickListener(v -> {
                activity.startActivity(new Intent(activity, LikesListActivity.class)
                        .putExtra("post", s));
            });

            // The server-side count is preferred. Otherwise the size of the embedded comment list
            // is shown, and the counter is hidden when neither exists.
            if (s.getCommentsCount() != null) {
                commentsCount.setVisibility(View.VISIBLE);

                commentsCount.setText(s.getCommentsCount() + "");
            } else if (s.getComments() != null) {
                commentsCount.setVisibility(View.VISIBLE);

                commentsCount.setText(s.getComments().size() + "");
            } else {
                commentsCount.setVisibility(View.GONE);
            }
            root.setOnClickListener(v -> {
                onClick(s, -1, event);
            });
            share.setOnClickListener(v -> {
                AnalyticsLogger.logEvent(activity, "share_post_link");
                ShareUtils.shareText(activity, "https://meme-app.example/p/" + s.getId());
            });
            profileImage.setOnClickListener(v -> {
                openProfile(s.getAccount());
            });
            nickname.setOnClickListener(v -> {
                openProfile(s.getAccount());
            });
            date.setOnClickListener(v -> {
                openProfile(s.getAccount());
            });


            // this.dots is the adapter-supplied anchor if one was given, otherwise the card's own
            // view.
            this.dots.setVisibility(View.VISIBLE);
            // The owner sees Remove and others see Report, each beside Copy link and Save to
            // favourite. The chosen item is matched by comparing label strings, so these labels
            // must stay distinct in every locale.
            this.dots.setOnClickListener(v -> {
                String report_text = "";
                if (settings.getAccount().getId() == s.getAccount().getId()) {
                    report_text = getString(R.string.Remove);
                } else {
                    report_text = getString(R.string.Report_str);
                }
                String[] items;
                if (settings.getAccount().getId() == s.getAccount().getId()) {
                    items = new String[]{getString(R.string.Copy_link),
                            report_text, getString(R.string.Save_to_favourite)};
                } else {
                    items = new String[]{getString(R.string.Copy_link),
                            report_text, getString(R.string.Save_to_favourite)};
                }
                Dialogs.showPopupMenu(activity,
                        this.dots,
                        tag -> {
                            if (tag.equals(getString(R.string.Remove))) {
                                // Progress is shown before the user confirms. It is hidden on the
                                // negative answer, on cancel, and in both removal callbacks, so
                                // each exit path must keep its hide call.
                                activity.showProgress();
                                Dialog dial = Dialogs.showYesDialog(activity,
                                        activity.getResources().getString(R.string.Are_you_sure_remove_post),
                                        confirmed -> {
                                            activity.getRequestManager().removePost(s,
                                                    settings.getAccount().getToken(),
                                                    new LogListener<String>(String.class) {
                                                        @Override
                                                        public void error(VolleyError error, String message) {
                                                            if (PostViewHolder.this.context != null) {
                                                                activity.hideProgress();
                                                                ErrorHandler.handleError(activity, error);
                                                            }
                                                        }

                                                        @Override
                                                        public void response(String response) {
                                                            activity.hideProgress();
                                                            // After a successful removal the post is broadcast
                                                            // through the activity and the listener gets a
                                                            // "remove_post" event at position 0.
                                                            activity.sendMessage("remove_post", s);
                                                            if (event != null) {
                                                                event.onEvent(new MessageEvent("remove_post"), 0);
                                                            }
                                                        }
                                                    });
                                        },
                                        confirmed -> {
                                            activity.hideProgress();
                                        });
                                dial.setOnCancelListener(dialog -> {
                                    activity.hideProgress();
                                });
                            } else if (tag.equals(getString(R.string.Report_str))) {
                                Dialogs.showReportDialogDefault(activity, settings.getAccount().getToken(), s.getId(), 0);
                            } else if (tag.equals(getString(R.string.Copy_link))) {
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(activity.getResources().getString(R.string.app_name),
                                        "https://meme-app.example/p/" + s.getId());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(activity,
                                        activity.getResources().getString(R.string.Copied_to_clipboard),
                                        Toast.LENGTH_LONG).show();
                            } else if (tag.equals(getString(R.string.Save_to_favourite))) {
                                // A false result is reported to the user as already added.
                                if (settings.addToFavourites(s)) {
                                    Toast.makeText(activity,
                                            activity.getResources().getString(R.string.Saved),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(activity,
                                            activity.getResources().getString(R.string.Already_added),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else if (tag.equals(getString(R.string.Edit_tags))) {
                                activity.startActivityForResult(
                                        new Intent(activity, EditTagsActivity.class)
                                                .putExtra("post", s),
                                        532);
                            }
                        },
                        items);
            });
            // Builds the gifts map from the post's users, gifts and embedded gift list for the
            // current account id, and opens the donors screen with the map and the post id.
            gift.setOnClickListener(v -> {
                GiftsMapBuilder giftsMapBuilder =
                        new GiftsMapBuilder(settings.getAccount().getId());
                GiftsMap giftsMap = new GiftsMap(giftsMapBuilder
                        .build(s.getUsersN(), s.getGifts(), s.getEmbedded().getGiftNList()));
                activity.startActivityForResult(
                        new Intent(activity, DonatersActivity.class)
                                .putExtra("giftsMap", giftsMap)
                                .putExtra("postId", s.getId()),
                        1432);
            });
        }

        /**
         * Public entry point that passes all arguments unchanged to handleLike.
         */
        public void onLikeClick(BaseActivity activity,
                                SessionStore.DoodleSettings settings,
                                LoginData account,
                                Post post,
                                BindAdapter adapter,
                                ItemEventListener event,
                                int position,
                                View view) {
            handleLike(activity, settings, account, post, adapter, event, position, view);
        }
    }
}
