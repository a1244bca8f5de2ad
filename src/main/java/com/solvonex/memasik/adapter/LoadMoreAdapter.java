/*
 * Keeps a Boolean marker as the last list element, drawn as a spinner row: setList appends true,
 * add inserts new items just before it, noMoreData turns it to false, and hasMoreData reads it.
 * setList must run first, since the other methods index size() - 1.
 */
package com.solvonex.memasik.adapter;

import com.solvonex.memasik.R;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreAdapter extends BindAdapter{

	public LoadMoreAdapter() {

	}

	@Override
	public ArrayList<Binder> map(ArrayList<Binder> map) {
		map.add(new Binder(Boolean.class, FollowersAdapter.SpinnerViewHolder.class, R.layout.spinner_view));
		return map;
	}

	@Override
	public void add(Object object) {
		// Inserting at size() - 1 keeps the marker last, so [a, b, true] plus c becomes [a, b, c,
		// true].
		getList().add(getList().size() - 1, object);
		notifyDataSetChanged();
	}

	public void noMoreData(){
		getList().set(getList().size() - 1, false);
		notifyDataSetChanged();
	}

	@Override
	public <Q extends BindAdapter> Q setList(List<?> list) {
		super.setList(list);
		getList().add(true);
		return (Q)this;
	}

	@Override
	public void add(List<?> list){
		getList().addAll(getList().size() - 1, list);
		notifyDataSetChanged();
	}

	public boolean hasMoreData(){
		return (Boolean) getList().get(getList().size() - 1);
	}
}
