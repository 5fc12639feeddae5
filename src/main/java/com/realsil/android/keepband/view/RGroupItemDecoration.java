/*
 * Draws group headers over a list whose items are grouped by a text. Each group's first item gets
 * header space before it, and onDraw has the callback paint the headers into those gaps.
 * onDrawOver then paints the first visible item's header on top of the items, pushed back as the
 * next group's header arrives. The layout manager's orientation decides whether space and shifts
 * apply to the left edge or the top, and every group decision goes through isGroupStart.
 */
package com.realsil.android.keepband.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives the first item of each group (a run of items with the same group text) room for a group
 * header before it, lets the callback draw that header, and keeps the current group's header
 * pinned at the start of the list; the next header pushes it out.
 */
public class RGroupItemDecoration extends RecyclerView.ItemDecoration {
    private final GroupCallBack mCallBack;

    public interface GroupCallBack {
        /** Height (width in a horizontal list) of a group header in px. */
        int getGroupHeight();

        String getGroupText(int position);

        /** Draws the header of the group that starts at itemView. */
        void onGroupDraw(Canvas c, View itemView, int position);

        /** Draws the pinned header, shifted back by groupBottom px. */
        void onGroupOverDraw(Canvas c, View itemView, int position, int groupBottom);
    }

    public RGroupItemDecoration(GroupCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Adapter position 0 always starts a group; any other item starts one when its text differs
     * from the item before it. TextUtils.equals treats two nulls as equal, so a run of items
     * without text forms one group.
     */
    private boolean isGroupStart(int position) {
        if (position == 0) {
            return true;
        }
        return !TextUtils.equals(mCallBack.getGroupText(position - 1), mCallBack.getGroupText(position));
    }

    private static boolean isHorizontal(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        return lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view without an adapter position, or one inside a group, gets no extra space; outRect
        // keeps the edges it was given.
        if (position == RecyclerView.NO_POSITION || !isGroupStart(position)) {
            return;
        }
        if (isHorizontal(parent)) {
            outRect.left = mCallBack.getGroupHeight();
        } else {
            outRect.top = mCallBack.getGroupHeight();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only attached children are visited, so headers are painted for visible group starts
        // alone; this runs before the items are drawn, so the items cover anything painted outside
        // the gaps.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && isGroupStart(position)) {
                mCallBack.onGroupDraw(c, child, position);
            }
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (parent.getChildCount() == 0) {
            return;
        }
        View first = parent.getChildAt(0);
        int position = parent.getChildAdapterPosition(first);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int height = mCallBack.getGroupHeight();
        int groupBottom = 0;
        RecyclerView.Adapter adapter = parent.getAdapter();
        // The pinned header moves only when the item right after the first visible one starts a
        // new group.
        if (adapter != null && position + 1 < adapter.getItemCount() && isGroupStart(position + 1)) {
            // The next group's header starts where the first item ends.
            int end = isHorizontal(parent) ? first.getRight() : first.getBottom();
            // Example: with a 60 px header and the first item ending at 40 px, groupBottom is 20,
            // so the pinned header is drawn 20 px back and meets the next header; once the item
            // ends at 60 px or later, nothing moves.
            if (end < height) {
                groupBottom = height - end;
            }
        }
        // Runs after the items are drawn, so the pinned header stays on top of them.
        mCallBack.onGroupOverDraw(c, first, position, groupBottom);
    }
}
