/*
 * Item decoration that leaves a fixed gap after every item of a RecyclerView by setting each
 * item's right offset, last item included.
 */
package com.solvonex.memasik.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class HorizontalSpaceItemDecorator extends RecyclerView.ItemDecoration {
   private final int horizontalSpaceItem;

   @Override
   public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      // The superclass call zeroes all four offsets, so only the right edge gets space, in pixels.
      super.getItemOffsets(outRect, view, parent, state);
      outRect.right = this.horizontalSpaceItem;
   }

   public HorizontalSpaceItemDecorator(int horizontalSpaceItem) {
      this.horizontalSpaceItem = horizontalSpaceItem;
   }

}
