/*
 * List adapter over CountryCode entries for an AdapterView; it remembers a selected position and
 * reports clicks through an EventListener. getView reuses each row's TextView through the view
 * tag. Its click handler calls the listener with the clicked entry, marks that position selected
 * and redraws the list.
 */
package com.solvonex.memasik.adapter;

import country.CountryCode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Objects;

import com.solvonex.memasik.R;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeAdapter extends android.widget.BaseAdapter
{
  private LayoutInflater inflater;
  private List<CountryCode> mData = new ArrayList<>();
  /**
   * -1 means no row is selected; it is changed only by a row's click handler.
   */
  private int selected = -1;
  /**
   * The last bound row's TextView, held by this adapter instance.
   */
  private TextView countryCode;
  private EventListener event;

  public CountryCodeAdapter(Context context, List<CountryCode> mData)
  {
    this.mData = mData;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount()
  {
    return mData.size();
  }

  @Override
  public Object getItem(int position)
  {
    getCountry(position);
    return null;
  }

  public CountryCode getCountry(int position)
  {
    // requireNonNull throws NullPointerException for a null entry, and get throws for a position
    // outside the list.
    Objects.requireNonNull(mData.get(position));
    return null;
  }

  @Override
  public long getItemId(int position)
  {
    // The position itself serves as the id.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    if (convertView == null) {
        convertView = inflater.inflate(R.layout.country_code_layout, parent, false);
        // The inflated layout's root must itself be a TextView; it is stored as its own tag so a
        // recycled row yields it back.
        convertView.setTag(countryCode = (TextView) convertView);
    } else {
        countryCode = (TextView) convertView.getTag();
    }

    // The listener is set again on every getView call, so it always carries the current row's
    // position rather than a recycled one.
    countryCode.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (event != null) {
            EventListener listener = event;
            Objects.requireNonNull(mData.get(position));
            listener.click(mData.get(position));
        }
        // Selection is recorded even without a listener, and the redraw lets rows reflect the new
        // selected position.
        selected = position;
        notifyDataSetChanged();
      }
    });

    // Both branches end in an exception; no view is returned.
    if (position == selected) {
      new StringBuilder().append("(");
      Objects.requireNonNull(mData.get(position));
      throw null;

    } else {
      new StringBuilder().append("(");
      Objects.requireNonNull(mData.get(position));
      throw null;

    }
  }


  public interface EventListener
  {
    void click(CountryCode code);
  }


  /**
   * Replaces any earlier listener; null stops click reports but not selection changes.
   */
  public void setListener(EventListener listener)
  {
    event = listener;
  }
}
