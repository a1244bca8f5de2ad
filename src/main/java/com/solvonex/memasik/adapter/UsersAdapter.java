/*
 * Lists users as rows showing a circle-cropped profile picture and a nickname, followed by one
 * trailing progress row while the list is non-empty. getItemCount and getItemViewType together
 * reserve the final position for that row. Binding it calls the shared event listener with a null
 * item and -1, so the caller learns the end of the list is on screen and can append more through
 * addUsers. setShowProgress only changes the flag read when the spinner row is next bound.
 */
package com.solvonex.memasik.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.api.response.User;
import com.solvonex.memasik.images.ImageLoader;
import app.api.mapper.ItemClickListener;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class UsersAdapter extends BaseAdapter<RecyclerView.ViewHolder, User> {
	
	private static final int PACK_TYPE = 1, SPINNER_TYPE = 2;
	private boolean showProgress = true;
    
    /**
     * Appends in order and refreshes every row; duplicates in the input are kept as they are.
     */
    public void addUsers(ArrayList<User> users) {
        getList().addAll(users);
        notifyDataSetChanged();
    }
	
	@Override
	public int getItemCount() {
		// Five users give six rows, positions 0 to 4 for users and 5 for the spinner; an empty
		// list shows nothing, not even the spinner.
		return getList().size() > 0 ? getList().size() + 1 : 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		// With six rows, positions 0 to 4 return PACK_TYPE and position 5 returns SPINNER_TYPE.
		if (position < getItemCount() - 1) return PACK_TYPE;
		else return SPINNER_TYPE;
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		// This fires each time the spinner row is bound, which can happen more than once for the
		// same list length, so the listener may receive repeats.
		if (position == getItemCount() - 1 && position > 0) {
			event.onItemClick(null,-1);
		}
		if (holder instanceof ViewHolder) {
			ViewHolder packVH = (ViewHolder) holder;
			
			packVH.name.setText(getList().get(position).getNickname());
			// A null profile image falls back to the bundled profile_default drawable instead of a
			// network load.
			if(getList().get(position).getProfileImage() != null)
                ImageLoader.with(packVH.image).load(getList().get(position).getProfileImage()).centerCrop().apply(RequestOptions.circleCropTransform()).into(packVH.image);
			else packVH.image.setImageDrawable(context.getResources().getDrawable(com.solvonex.memasik.R.drawable.profile_default));
			packVH.root.setOnClickListener(view -> {
				// position is captured at bind time, so the click reports the row index from that
				// bind.
				onClick(position);
			});
		} else {
			SpinnerViewHolder spinnerVH = (SpinnerViewHolder) holder;
			if (showProgress) spinnerVH.progress.setVisibility(View.VISIBLE);
			else spinnerVH.progress.setVisibility(View.GONE);
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Stores the parent's context for the drawable lookups in onBindViewHolder.
		context = parent.getContext();
		if (viewType == PACK_TYPE) {
			// Inflating with a null root discards the width and height the layout declares.
			return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(com.solvonex.memasik.R.layout.item_user, null));
		} else {
			return new SpinnerViewHolder(LayoutInflater.from(parent.getContext()).inflate(com.solvonex.memasik.R.layout.spinner_view, null));
		}
	}

	public void setShowProgress(boolean showProgress) {
		// Nothing is notified here; the spinner row shows the new value only when it is next
		// bound.
		this.showProgress = showProgress;
	}
	
	public static class SpinnerViewHolder extends BindAdapter.BindViewHolder<Boolean> {
		View progress;
		
		public SpinnerViewHolder(View itemView) {
			super(itemView);
			// Sets the params by hand because the view was inflated without a parent; this makes
			// the spinner span the full width.
			itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			progress = itemView.findViewById(com.solvonex.memasik.R.id.spinner_view_progress);
		}
		
		@Override
		public void bind(Boolean aBoolean, int position, ItemClickListener listener,BindAdapter adapter) {
			if (aBoolean) progress.setVisibility(View.VISIBLE);
			else progress.setVisibility(View.GONE);
		}
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
		public ImageView image;
		public TextView name;
		
		public ViewHolder(View itemView) {
			super(itemView);
            root = itemView.findViewById(com.solvonex.memasik.R.id.root);
			image = itemView.findViewById(com.solvonex.memasik.R.id.iv_profile);
			name = itemView.findViewById(com.solvonex.memasik.R.id.tv_name);
		}
	}
	
}
