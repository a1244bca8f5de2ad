/*
 * Shows the accounts that liked a post, 20 at a time, with pull-to-refresh and paging as the list
 * is scrolled. request(offset) fetches one page for the post passed in the "post" extra; offset 0
 * replaces the list, any other offset appends. LikeViewHolder starts the next page: binding the
 * second-to-last entry calls the adapter listener with position -1. While the adapter still
 * reports more data, the listener then requests from offset list size minus one. An empty page
 * calls noMoreData, which ends the paging.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.adapter.LoadMoreAdapter;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.Vote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.solvonex.memasik.images.ImageLoader;
import app.api.mapper.ItemClickListener;
import app.api.mapper.NetworkErrorHandler;

public class LikesListActivity extends BaseActivity {

    /**
     * Page size sent with every getLikes request.
     */
    private static final int LIMIT = 20;
    private SwipeRefreshLayout swipeRefresh;
    private LoadMoreAdapter adapter;
    private Post post;

    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_likes_list);
        this.firebaseAnalytics.logEvent("view_likes", new Bundle());
        this.findViewById(R.id.likes_list_back).setOnClickListener(view -> {
            finish();
        });
        this.recyclerView = this.findViewById(R.id.likes_list_recycler_view);
        this.swipeRefresh = this.findViewById(R.id.likes_list_refresh);
        // Must be present, since request() reads its id on the first load.
        this.post = (Post)this.getIntent().getSerializableExtra("post");
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new LoadMoreAdapter() {
                  @Override
                  public ArrayList<Binder> map(ArrayList<Binder> binders) {
                      binders.add(new Binder(Vote.class, LikeViewHolder.class, R.layout.item_like));
                      return super.map(binders);
                  }
              };
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.setListener((item, position) -> {
            // Position -1 is the load-more signal from LikeViewHolder (its LOAD_MORE), not a real
            // row; e.g. with 21 entries in the list the next page is requested from offset 20.
            if(position == -1 && adapter.hasMoreData()) {
                int offset = adapter.getList().size() - 1;
                request(offset);
            }
        });
        // Refresh reloads from offset 0, whose reply replaces the whole list.
        this.swipeRefresh.setOnRefreshListener(() -> {
           request(0);
        });
        request(0);
    }

    private void request(final int offset) {
        this.getRequestManager().getLikes(this.post.getId(), LIMIT, offset, new LogListener<Vote[]>(Vote[].class) {
                  @Override
                  public void error(VolleyError volleyError, String errorMessage) {
                      NetworkErrorHandler.showErrorToast(LikesListActivity.this, volleyError);
                      hideProgress();
                      LikesListActivity.this.swipeRefresh.setRefreshing(false);
                  }

                  @Override
                  public void response(Vote[] votes) {
                      LikesListActivity.this.swipeRefresh.setRefreshing(false);
                      // A null body leaves the list unchanged and only stops the refresh spinner.
                      if(votes != null) {
                          List likeList = Arrays.asList(votes);
                          if(offset == 0) {
                              adapter.setList(likeList);
                          } else {
                              // A page is appended only if the list size still matches the offset
                              // it was requested for; a second reply for the same offset, or one
                              // outdated by a refresh, is dropped.
                              if(offset == adapter.getList().size() - 1) {
                                  adapter.add(likeList);
                              }
                          }
                          // An empty page marks the end, so the listener's hasMoreData check stops
                          // further requests.
                          if(likeList.size() == 0) {
                              adapter.noMoreData();
                          }
                          hideProgress();
                          LikesListActivity.this.swipeRefresh.setRefreshing(false);
                      }
                  }
              });
    }
    public static class LikeViewHolder extends BindAdapter.BindViewHolder<Vote> {
        /**
         * Matches the position the activity's listener treats as load more.
         */
        public static final int LOAD_MORE = -1;
        ImageView profileImage;
        TextView nickname;

        public LikeViewHolder(View view) {
            super(view);
            this.profileImage = view.findViewById(R.id.like_item_profile_image);
            this.nickname = view.findViewById(R.id.like_item_nickname);
        }

        @Override
        public void bind(Vote vote, int itemPosition, ItemClickListener itemClickListener, BindAdapter adapter) {
            String acc_profileImage;
            // A vote without an account shows a blank nickname and the default picture.
            if(vote.getAccount() != null) {
                acc_profileImage = vote.getAccount().getProfileImage();
                this.nickname.setText(vote.getAccount().getNickname());
            } else {
                acc_profileImage = null;
                this.nickname.setText("");
            }
            if(acc_profileImage != null) {
                ImageLoader.with(this.profileImage).load(acc_profileImage).centerCrop().apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(this.profileImage);
            } else {
                this.profileImage.setImageDrawable(this.context.getResources().getDrawable(R.drawable.profile_default));
            }
            this.root.setOnClickListener(view -> {
                // The vote's account, possibly null, is passed to the profile screen as the
                // "account" extra.
                context.startActivity(new Intent(context, ProfileFragmentActivity.class).putExtra("account", vote.getAccount()));
            });
            // Binding the second-to-last entry fires the load-more signal with a null item; it
            // fires each time that row is bound, so repeats reach the activity, which filters
            // them.
            if(itemPosition == adapter.getList().size() - 2 && itemClickListener != null) {
                itemClickListener.onItemClick(null, -1);
            }
        }

       
    }

}
