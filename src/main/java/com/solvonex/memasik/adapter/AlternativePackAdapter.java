/*
 * Drives a strip of sticker packs in which negative ids mark placeholder rows: -1 a search entry,
 * -2 a gallery entry, -3 a refresh entry and -4 an add-pack entry. Each placeholder is drawn from
 * a bundled asset instead of a network image. The selected row is kept as an Integer index in the
 * adapter's data slot, set to 0 at construction and changed by select, and each PackViewHolder
 * reads it back to tint its background. The show and hide methods add or remove the -1 and -4 rows
 * in the shared list, and setList drops the -4 row whenever a non-empty list arrives.
 */
package com.solvonex.memasik.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.StickerPacksActivity;
import com.solvonex.memasik.api.response.Pack;
import com.solvonex.memasik.images.ImageLoader;
import app.api.mapper.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class AlternativePackAdapter extends BindAdapter {
	
	public AlternativePackAdapter(List<Pack> categories) {
		setList(categories);
		setData(0);
	}
	
	@Override
	public ArrayList<BindAdapter.Binder> map( ArrayList<Binder> binders) {
		// Registers one binder, so every Pack item is inflated from category_item and bound by
		// PackViewHolder.
		binders.add(new Binder(Pack.class, PackViewHolder.class, com.solvonex.memasik.R.layout.category_item));
		return binders;
	}
	
	public void select(Pack cat) {
		// indexOf gives -1 for a pack not in the list, and -1 matches no row; the full refresh
		// repaints both the old and the new highlighted rows.
		setData(getList().indexOf(cat));
		notifyDataSetChanged();
	}
	
	public int getSelection() {
		return getData(Integer.class);
	}
	
	public void showRefresh() {
		for (Pack pack : (List<Pack>) (List) getList()) {
			// Returns early if a -4 row already exists, so repeated calls add it only once, at the
			// end of the list.
			if(pack.getId() == -4) return;
		}
		getList().add(new Pack(-4));
		notifyDataSetChanged();
	}
	
	public void hideRefresh() {
		for (Object o : getList()) {
			if(((Pack) o).getId() == -4) {
				// The removal is followed at once by break, so the loop never advances over the
				// changed list.
				getList().remove(o);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void showSearch() {
		for (Pack pack : (List<Pack>) (List) getList()) {
			if(pack.getId() == -1) return;
		}
		// Inserting at index 1 keeps the search row second, so the list must already hold at least
		// one pack.
		getList().add(1,new Pack(-1));
		notifyDataSetChanged();
	}
	
	public void hideSearch() {
		for (Object o : getList()) {
			if(((Pack) o).getId() == -1) {
				getList().remove(o);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	@Override
	public <Q extends BindAdapter> Q setList(List<?> list) {
		// The check looks at the incoming list, but hideRefresh removes the -4 row from the
		// current list before it is replaced.
		if(list !=null && list.size() >0)
			hideRefresh();
		super.setList(list);
		return (Q) this;
	}
	
	@Override
	public int getItemCount() {
		return getList().size() + 3;
	}
	
	public static class PackViewHolder extends BindViewHolder<Pack>
	{
		ImageView image;
		
		public PackViewHolder(View itemView) {
			super(itemView);
			image = itemView.findViewById(com.solvonex.memasik.R.id.category_image);
		}
		
		@Override
		public void bind(final Pack pack, final int position, final ItemClickListener listener,final BindAdapter adapter) {
			final Integer selection = adapter.getData(Integer.class);
			if(pack.getId() == -2) ImageLoader.with(image).load("file:///android_asset/appgallery.png").centerCrop().into(image);
			else if(pack.getId() == -1) ImageLoader.with(image).load("file:///android_asset/appsearch.png").centerCrop().into(image);
			else if(pack.getId() == -3) ImageLoader.with(image).load("file:///android_asset/refresh_icon.png").centerCrop().into(image);
			else if(pack.getId() == -4) ImageLoader.with(image).load("file:///android_asset/plust_stickerpacks.png").centerCrop().into(image);
			else ImageLoader.with(image).load(pack.getImageLink()).centerCrop().into(image);
			image.setOnClickListener(v -> {
				// The add-pack row only starts StickerPacksActivity; the listener is not told and
				// the selection stays where it was.
				if(pack.getId() == -4) {
					context.startActivity(new Intent(context,StickerPacksActivity.class));
					return;
				}
				listener.onItemClick(pack,position);
				// After the -4 case has returned, an id below -2 can only be -3: the listener
				// still hears about a refresh tap, but that row never takes the highlight.
				if(pack.getId() < -2) return;
				((AlternativePackAdapter) adapter).select(pack);
			});
			// The Integer is unboxed for this comparison, so row 0 is highlighted right after
			// construction.
			if(selection == position) image.setBackgroundColor(context.getResources().getColor(R.color.gray));
			else image.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		}
	}
	
}
