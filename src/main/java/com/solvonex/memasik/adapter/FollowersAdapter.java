/*
 * Lists followers with a loading row appended: each follower row shows nickname, avatar and a
 * Follow or Unfollow button, and the extra last row shows a progress spinner. Binding the last row
 * sends a null item with position -1 to the click listener as a cue for more data, and
 * addFollowers appends it. Follow state and button visibility come from AppPreferences, created on
 * first bind from the context recorded in onCreateViewHolder. Follow taps go to addListener with
 * the follower and its position.
 */
package com.solvonex.memasik.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.Follower;
import com.solvonex.memasik.fragment.ImagePickerFragment;

import java.util.ArrayList;

import app.api.mapper.ItemClickListener;
import app.api.mapper.ResponseCallback;

import com.solvonex.memasik.images.ImageLoader;

import storage.AppPreferences;

public class FollowersAdapter extends BaseAdapter<RecyclerView.ViewHolder, Follower> {


    /**
     * View types for a follower row and the trailing spinner row.
     */
    private static final int PACK_TYPE = 1;
    private static final int SPINNER_TYPE = 2;

    private ResponseCallback addListener;
    private AppPreferences prefs;
    private boolean showProgress = true;
    private ResponseCallback subsListener;

    /**
     * Appends in place; the spinner row stays last because the count is always list size plus one.
     */
    public void addFollowers(ArrayList<Follower> followers) {
        getList().addAll(followers);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // One extra slot holds the spinner. Three followers give a count of 4: positions 0 to 2
        // are followers and 3 is the spinner. An empty list shows nothing, not even the spinner.
        if (getList().size() > 0)
            return getList().size() + 1;
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        {
            // True only for the spinner row, since a non-empty list makes that position at least
            // 1. The click listener must be set before items are added, because it is called here
            // without a null check.
            if (position == getItemCount() - 1 && position > 0)
                event.onItemClick(null, -1);
        }

        if(holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;

            // Created lazily because the context is only known once onCreateViewHolder has run.
            if (prefs == null)
                prefs = new AppPreferences(getContext());

            viewHolder.name.setText(getList().get(position).getNickname());

            if (getList().get(position).getProfileImage()!=null) {

                ImageLoader.with(viewHolder.image).load(getList().get(position).getProfileImage())
                        .centerCrop().apply(RequestOptions.circleCropTransform())
                        .into(viewHolder.image);
            }
            else {

                viewHolder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));
            }
            // The button is hidden on the signed-in user's own row, and on every row when no one
            // is signed in.
            if (prefs.getAccount().getId() == getList().get(position).getId() || !ImagePickerFragment.checkSignedIn(prefs))
                viewHolder.follow.setVisibility(View.GONE);
            else
                viewHolder.follow.setVisibility(View.VISIBLE);

            // onClick(position) ignores positions past the list end, so a click on a stale row is
            // dropped.
            viewHolder.root.setOnClickListener(v -> onClick(position));

            // Both branches set background, text colour and text, so a recycled row never keeps
            // the other state's styling.
            if (prefs.getFollowing().contains(getList().get(position).getId())) {
                viewHolder.follow.setBackgroundResource(R.drawable.btn_rounded_light_gray_stroke_thin_24);
                viewHolder.follow.setTextColor(ContextCompat.getColor(context, R.color.full_gray));
                viewHolder.follow.setText(R.string.Unfollow);
            } else {
                viewHolder.follow.setBackgroundResource(R.drawable.btn_rounded_bright_yellow_40);
                viewHolder.follow.setTextColor(ContextCompat.getColor(context, R.color.button_text));
                viewHolder.follow.setText(R.string.Follow);
            }
            // The lambda captures position at bind time, and the Pair carries the follower and
            // that position.
            viewHolder.follow.setOnClickListener(v -> {
                if (addListener != null)
                    addListener.onResponse(new Pair<>(getList().get(position), position));
            });
        } else {
            SpinnerViewHolder spinnerViewHolder = (SpinnerViewHolder) holder;
            if(showProgress) {
                // showProgress is read at bind time; setShowProgress does not notify, so a change
                // shows only when this row is next bound.
                spinnerViewHolder.progress.setVisibility(View.VISIBLE);
            } else {
                spinnerViewHolder.progress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        context = viewGroup.getContext();
        // Any type other than PACK_TYPE gives a spinner row. Rows are inflated without a parent,
        // so the root's XML layout parameters are not applied, and the spinner holder sets its
        // own.
        if(i == PACK_TYPE) {
            return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_follower, null));
        } else {
            return new SpinnerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.spinner_view, null));
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Only the last position is the spinner; with n followers, positions 0 to n-1 are follower
        // rows.
        if(position < getItemCount() - 1) {
            return PACK_TYPE;
        } else {
            return SPINNER_TYPE;
        }
    }

    public void setAddListener(ResponseCallback addListener) {
        this.addListener = addListener;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public View llSubscribe;
        public ImageView image;
        public TextView name;
        public TextView follow;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            llSubscribe = itemView.findViewById(R.id.ll_subscribe);
            image = itemView.findViewById(R.id.iv_profile);
            name = itemView.findViewById(R.id.tv_name);
            follow = itemView.findViewById(R.id.tv_follow);
        }
    }
    public static class SpinnerViewHolder extends BindAdapter.BindViewHolder<Boolean> {
        View progress;
        public SpinnerViewHolder(View itemView) {
            super(itemView);
            // Full width and wrap height are set here because the view was inflated without a
            // parent.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progress = itemView.findViewById(R.id.spinner_view_progress);
        }

        @Override
        public void bind(Boolean showProgress, int position, ItemClickListener eventListener, BindAdapter adapter) {
            if(showProgress) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
    }

    public void setSubsListener(ResponseCallback subsListener)
    {
        this.subsListener = subsListener;
    }
}
