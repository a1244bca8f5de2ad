/*
 * Handles left swipes on conversation rows. While a row slides, it paints a red strip with a trash
 * icon behind it. When the swipe completes, it rebinds the list and asks for confirmation before
 * archiving. A confirmed request goes through the fragment's request manager with an
 * ArchiveDialogListener, which removes the row on success. Drawables are created on the first draw
 * because they need the fragment's activity.
 */
package com.solvonex.memasik.fragment;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.DialogResponse;
import com.solvonex.memasik.api.response.WrappedResponse;

import app.api.mapper.Dialogs;

class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

    Drawable background;
    Drawable xMark;
    int xMarkMargin;
    /**
     * Guards init so the drawables and margin are loaded only once.
     */
    boolean initiated;
    final MessagesFragment fragment;

    SwipeDeleteCallback(MessagesFragment fragment, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.fragment = fragment;
    }

    /**
     * Dragging is disabled, so a move is never accepted.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Loads the red background, the tinted trash icon and its margin from the activity's
     * resources; the fragment must be attached.
     */
    private void init() {
        background = new ColorDrawable(ContextCompat.getColor(fragment.getActivity(), R.color.red));
        xMark = ContextCompat.getDrawable(fragment.getActivity(), R.drawable.ic_white_trash);
        xMark.setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.message_trash_icon), PorterDuff.Mode.SRC_ATOP);
        xMarkMargin = (int) fragment.getActivity().getResources().getDimension(R.dimen._16dp);
        initiated = true;
    }


    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        //skip holders that are no longer bound to an adapter position
        View itemView = viewHolder.itemView;
        if (viewHolder.getAdapterPosition() == -1) {
            return;
        }

        if (!initiated) {
            init();
        }

        // draw red background
        background.setBounds(
                itemView.getRight() + (int) dX,
                itemView.getTop(),
                itemView.getRight(),
                itemView.getBottom()
        );

        // The bounds above run from the right edge plus dX to the right edge. Swiping left gives a
        // negative dX, so a row ending at 1080 moved by -300 gets a strip from 780 to 1080.
        background.draw(c);

        // draw x mark
        int itemHeight = itemView.getBottom() - itemView.getTop();
        int intrinsicWidth = xMark.getIntrinsicWidth();
        int intrinsicHeight = xMark.getIntrinsicHeight();

        // The icon stays one margin from the right edge whatever dX is, and it is centred
        // vertically: a 200 px row and a 48 px icon put its top 76 px below the row's top.
        int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
        int xMarkRight = itemView.getRight() - xMarkMargin;
        int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int xMarkBottom = xMarkTop + intrinsicHeight;
        xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

        xMark.draw(c);

        // The base call moves the row by dX; the strip and icon drawn above show in the space it
        // uncovers.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The row's item is taken now, and its current position is looked up on confirmation.
        final int position = viewHolder.getAdapterPosition();
        if (fragment.adapter != null && fragment.getActivity() != null && position != RecyclerView.NO_POSITION) {
            final Object item = fragment.adapter.getList().get(position);
            // Rebinding the list shows the swiped row again while the dialog is open; nothing is
            // removed until the server replies.
            fragment.adapter.notifyDataSetChanged();

            Dialogs.showYesNoDialog(fragment.getActivity(), fragment.getResources().getString(R.string.sure_delete_dialog),
                    (object) -> {
                        // The row may have moved while the dialog was open. If a row above it was
                        // removed, an item at 5 is now at 4; if the item itself was removed,
                        // indexOf gives -1 and nothing is sent.
                        int current = fragment.adapter.getList().indexOf(item);
                        if (fragment.getRequestManager() != null && current >= 0) {
                            fragment.showProgress();
                            // The listener gets the position found just now and removes that row
                            // when the archive succeeds.
                            fragment.getRequestManager().archiveDialog(fragment.prefs.getAccount().getToken(), ((DialogResponse) item).getId(), new ArchiveDialogListener(this, WrappedResponse.class, current));
                        }
                    },
                    (object) -> {

                    }, Dialogs.IconPosition.START, R.drawable.ic_red_trash);
        }
    }

}
