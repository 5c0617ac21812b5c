/*
 * Draws list dividers in a RecyclerView, but only before children whose view holder reports itself
 * selectable. getItemOffsets and onDraw both ask shouldDrawDivider, so the gap reserved in layout
 * matches the place where the divider is painted, above or left of the child. Extra padding goes
 * before the first content item and after the last item.
 */
package com.mivorio.dev241078.app883936;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * View holders implement this to decide, item by item, whether a divider comes before them;
     * holders that don't implement it fall back to defaultSelected.
     */
    public interface Selectable {
        public boolean isSelectable();
    }

    private Drawable divider;
    private int orientation;
    private boolean skipFirstItem;
    private int padding;
    private int basePadding;
    private boolean defaultSelected;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Takes the theme's listDivider drawable; the TypedArray is recycled at once, as the
        // framework requires.
        final TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = array.getDrawable(0);
        array.recycle();

        // Only the two LinearLayoutManager orientations are accepted; both getItemOffsets and
        // onDraw treat anything other than VERTICAL as horizontal.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        skipFirstItem = true;
        // padding starts equal to basePadding, and basePadding is also added as spacing in front
        // of every divider.
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = basePadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        }
        return defaultSelected;
    }

    @Override
    public void getItemOffsets(Rect outRect, View itemView, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(itemView);
        int itemCount = parent.getAdapter().getItemCount();
        int top = 0;
        int bottom = 0;

        // With skipFirstItem true, the leading padding goes to position 1 rather than 0. Example:
        // in a 5-item list, position 1 gets top padding and position 4 gets bottom padding. In a
        // 1-item list, position 0 gets bottom padding because it is also the last.
        if (pos == (skipFirstItem ? 1 : 0)) {
            top = padding;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            bottom = padding;
        }

        // Position 0 never gets divider space; any other qualifying item gets divider thickness
        // plus basePadding plus any leading padding before it.
        if (pos > 0 && shouldDrawDivider(itemView, parent)) {
            top += basePadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + top, 0, bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + top, 0, bottom, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else {
                outRect.set(top, 0, bottom, 0);
            }

        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // Starts at the second attached child, so no divider is painted above the first
            // visible one.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Translation is rounded to the nearest pixel so the divider follows the child
                    // during item animations. The divider's bottom sits at the child's top edge
                    // minus its top margin.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    final int bottom = child.getTop() - params.topMargin + translationY;
                    final int top = bottom - height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Mirrors the vertical case: the divider ends at the child's left edge minus
                    // its left margin.
                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    final int right = child.getLeft() - params.leftMargin + translationX;
                    final int left = right - width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }

    }
}
