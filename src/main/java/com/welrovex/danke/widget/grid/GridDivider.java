/*
 * Spaces and draws grid dividers around RecyclerView items laid out by a GridLayoutManager or
 * StaggeredGridLayoutManager. getItemOffsets reserves space on each side of an item from its row,
 * column and span position. onDraw paints DividerDrawer strips into that space beside each
 * attached child, using the same sizes. Both rely on isFirstRow, isLastRow, isFirstColumn and
 * isLastColumn, which read span data from the layout manager. All settings live in the Builder,
 * which is kept by reference and read at every layout and draw, so later setter calls still take
 * effect.
 */
package com.welrovex.danke.widget.grid;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import com.welrovex.danke.widget.divider.paint.drawer.DividerDrawer;

public class GridDivider extends RecyclerView.ItemDecoration {

    private final Builder mBuilder;

    private GridDivider(Builder builder) {
        if (builder == null)
            throw new NullPointerException("GridLayoutDivider: mBuilder can't be null.");
        mBuilder = builder;
    }


    /*
        GridLayoutManager support
     */

    private static int countFirstRowItems(RecyclerView parent, GridLayoutManager layoutManager) {
        // Turns on span-index caching on the layout manager's own lookup, and it stays on after
        // this call.
        GridLayoutManager.SpanSizeLookup mSpanS = layoutManager.getSpanSizeLookup();
        mSpanS.setSpanIndexCacheEnabled(true);
        int spanCount = layoutManager.getSpanCount();
        int itemCount = parent.getAdapter().getItemCount();
        // Returns the first position after 0 with span index 0, which equals the number of items
        // in row one: with 3 spans and span sizes 1, 2, 1 the span indices are 0, 1, 0, so the
        // result is 2.
        for (int i = 1; i < itemCount; i++) {
            int spanIndex = mSpanS.getSpanIndex(i, spanCount);
            if (spanIndex == 0) {
                return i;
            }
        }
        // When no later item starts a row, spanCount is returned: with 2 items in 3 spans, both
        // positions fall below 3 and count as row one.
        return spanCount;
    }

    private static boolean startsNewRow(GridLayoutManager layoutManager, int position) {
        GridLayoutManager.SpanSizeLookup mSpanS = layoutManager.getSpanSizeLookup();
        mSpanS.setSpanIndexCacheEnabled(true);

        int spanIndex = mSpanS.getSpanIndex(position, layoutManager.getSpanCount());
        return spanIndex == 0;
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // Both drawers are needed to paint anything, but getItemOffsets does not check them, so
        // space is still reserved when either is null.
        if(mBuilder.verticalDivider == null || mBuilder.horizontalDivider == null) return;

        // Branches on the Builder's orientation rather than asking the layout manager.
        if (mBuilder.orientation == GridLayoutManager.VERTICAL) {
            drawVerticalDividers(c, parent);
        } else {
            drawHorizontalDividers(c, parent);
        }
    }

    private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        int spanCount = getSpanCountOf(parent);
        int childCount = parent.getChildCount();
        int itemCount = parent.getAdapter().getItemCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildLayoutPosition(child);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getLeft();
            // The strip starts below the bottom margin and is dividerHeight tall; in this
            // orientation verticalDivider paints the row gaps and horizontalDivider the column
            // gaps.
            int top = child.getBottom() + layoutParams.bottomMargin;
            int right = child.getRight();
            int bottom = top + mBuilder.dividerHeight;

            // horizontal divider
            if (!isLastRow(parent, position, spanCount, itemCount) || mBuilder.drawEndEdge) {
                mBuilder.verticalDivider.draw(canvas, left, top, right, bottom);
            }

            if (mBuilder.drawStartEdge && isFirstRow(parent, position, spanCount)) {
                top = child.getTop() - layoutParams.topMargin;
                // The start-edge strip lies above the item, so bottom is computed above top and
                // the two are passed swapped to keep the rectangle ordered.
                bottom = top - mBuilder.dividerHeight;
                mBuilder.verticalDivider.draw(canvas, left, bottom, right, top);
            }


            // vertical divider
            top = child.getTop();
            bottom = child.getBottom();
            left = child.getRight() + layoutParams.rightMargin;
            right = left + mBuilder.dividerWidth;
            // Here drawBetweenEdges governs the outer left and right strips, while drawStartEdge
            // and drawEndEdge govern top and bottom; the column strip covers only the child's own
            // height, margins excluded.
            if (!isLastColumn(parent, position, spanCount, itemCount) || mBuilder.drawBetweenEdges) {
                mBuilder.horizontalDivider.draw(canvas, left, top, right, bottom);
            }
            if (isFirstColumn(parent, position, spanCount)
                    && mBuilder.drawBetweenEdges) {
                left = child.getLeft() - layoutParams.leftMargin;
                // Left-edge strip for the first column, again passed with its smaller x first.
                right = left - mBuilder.dividerWidth;

                mBuilder.horizontalDivider.draw(canvas, right, top, left, bottom);
            }
        }
    }

    /**
     * Mirrors drawVerticalDividers: column strips come from verticalDivider, dividerHeight wide
     * and under the start and end edge flags, and row strips from horizontalDivider, dividerWidth
     * tall and under drawBetweenEdges.
     */
    private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        int spanCount = getSpanCountOf(parent);
        int childCount = parent.getChildCount();
        int itemCount = parent.getAdapter().getItemCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildLayoutPosition(child);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getTop();
            int bottom = child.getBottom();
            int left = child.getRight() + params.rightMargin;
            int right = left + mBuilder.dividerHeight;

            // vertical divider
            if (!isLastColumn(parent, position, spanCount, itemCount) || mBuilder.drawEndEdge) {
                mBuilder.verticalDivider.draw(canvas, left, top, right, bottom);
            }
            if (mBuilder.drawStartEdge && isFirstColumn(parent, position, spanCount)) {
                left = child.getLeft() - params.leftMargin;
                right = left - mBuilder.dividerHeight;
                mBuilder.verticalDivider.draw(canvas, right, top, left, bottom);
            }

            // horizontal divider
            left = child.getLeft();
            right = child.getRight();
            top = child.getBottom() + params.bottomMargin;
            bottom = top + mBuilder.dividerWidth;
            if (!isLastRow(parent, position, spanCount, itemCount) || mBuilder.drawBetweenEdges) {
                mBuilder.horizontalDivider.draw(canvas, left, top, right, bottom);
            }
            if (isFirstRow(parent, position, spanCount)
                    && mBuilder.drawBetweenEdges) {
                top = child.getTop() - params.topMargin;
                bottom = top - mBuilder.dividerWidth;

                mBuilder.horizontalDivider.draw(canvas, left, bottom, right, top);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int spanCount = getSpanCountOf(parent);
        // Offsets use the full item count from state, while the draw methods use the adapter's
        // count.
        int childCount = state.getItemCount();

        // Divider space shared by each column; the two edge dividers are added when drawBetweenEdges is true
        int separatorCount = spanCount - 1;
        // Total cross-axis divider space per item, shared across spans: with 3 spans and
        // dividerWidth 30, 2 gaps give 2 * 30 / 3 = 20, or 4 * 30 / 3 = 40 when both outer edges
        // are drawn; integer division truncates the share.
        int itemWidth = (mBuilder.drawBetweenEdges ? separatorCount + 2 : separatorCount) * mBuilder.dividerWidth / spanCount;

        // Item's width gets smaller for each column from the first column
        int innerItemsWidth = itemWidth - mBuilder.dividerWidth;

        int edgeWidth = 0;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        if (mBuilder.orientation == GridLayoutManager.VERTICAL) {
            // Row spacing goes below each item; the top edge gets space only in the first row and
            // only when drawStartEdge is set.
            top = isFirstRow(parent, position, spanCount) && mBuilder.drawStartEdge ?
                    mBuilder.dividerHeight : 0;
            bottom = mBuilder.dividerHeight;

            // No bottom space for bottom items unless drawEndEdge is true
            if (isLastRow(parent, position, spanCount, childCount) && !mBuilder.drawEndEdge) {
                bottom = 0;
            }

            if (mBuilder.drawBetweenEdges) {
                edgeWidth = mBuilder.dividerWidth;
            }
            int spanIndex = getSpanIndexOf(parent, position, spanCount);
            int lastSpanIndex = getSpanSizeOf(parent, position) + spanIndex - 1;
            // Trace without edges (itemWidth 20, step -10): span 0 gets 0 and 20, span 1 gets 10
            // and 10, span 2 gets 20 and 0, so each gap sums to 30. An item covering spans 0 and 1
            // uses last span index 1 for its trailing side, giving 0 and 10.
            left = edgeWidth - spanIndex * innerItemsWidth;
            // With edges (itemWidth 40, step 10, edgeWidth 30): span 0 gets 30 and 10, span 1 gets
            // 20 and 20, span 2 gets 10 and 30, so both outer edges and each gap get 30.
            right = itemWidth - edgeWidth + innerItemsWidth * lastSpanIndex;
        } else {
            // Add left space for first column items when drawStartEdge is true
            left = isFirstColumn(parent, position, spanCount) && mBuilder.drawStartEdge ?
                    mBuilder.dividerHeight : 0;
            right = mBuilder.dividerHeight;

            // No right space for right items unless drawEndEdge is true
            if (isLastColumn(parent, position, spanCount, childCount) && !mBuilder.drawEndEdge) {
                right = 0;
            }

            if (mBuilder.drawBetweenEdges) {
                edgeWidth = mBuilder.dividerWidth;
            }
            int spanIndex = getSpanIndexOf(parent, position, spanCount);
            bottom = itemWidth - edgeWidth + innerItemsWidth * (getSpanSizeOf(parent, position) + spanIndex - 1);
            top = edgeWidth - spanIndex * innerItemsWidth;
        }

        // Add dividers space size around each item
        outRect.set(left, top, right, bottom);
    }

    private int getSpanIndexOf(RecyclerView parent, int position, int spanCount) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            return ((GridLayoutManager) manager).getSpanSizeLookup().getSpanIndex(position, spanCount);
        } else {
            // Non-grid managers fall back to position % spanCount, which treats items as filling
            // spans in order, one span each.
            return position % spanCount;
        }
    }

    private int getSpanSizeOf(RecyclerView parent, int position) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            return ((GridLayoutManager) manager).getSpanSizeLookup().getSpanSize(position);
        } else {
            // Anything other than a GridLayoutManager counts every item as one span.
            return 1;
        }
    }

    // Is the item at the top of grid
    private boolean isFirstRow(RecyclerView parent, int pos, int spanCount) {
        // For a grid, vertical means the position lies in row one and horizontal means span index
        // 0; staggered uses pos < spanCount and pos % spanCount == 0 the same way; any other
        // manager or orientation value gives false.
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) lm;
            if (mBuilder.orientation == GridLayoutManager.VERTICAL) {
                if (pos < countFirstRowItems(parent, layoutManager)) {
                    return true;
                }
            } else if (mBuilder.orientation == GridLayoutManager.HORIZONTAL) {
                if (startsNewRow(layoutManager, pos)) {
                    return true;
                }
            }
        } else if (lm instanceof StaggeredGridLayoutManager) {
            if (mBuilder.orientation == GridLayoutManager.VERTICAL) {
                if (pos < spanCount) {
                    return true;
                }
            } else if (mBuilder.orientation == GridLayoutManager.HORIZONTAL) {
                if (pos % spanCount == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    // Is the item at the leftmost of grid
    private boolean isFirstColumn(RecyclerView parent, int pos, int spanCount) {
        // Same tests as isFirstRow with the two orientations swapped.
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) lm;

            if (mBuilder.orientation == GridLayoutManager.VERTICAL) {
                if (startsNewRow(layoutManager, pos)) {
                    return true;
                }
            } else if (mBuilder.orientation == GridLayoutManager.HORIZONTAL) {

                if (pos < countFirstRowItems(parent, layoutManager)) {
                    return true;
                }
            }
        } else if (lm instanceof StaggeredGridLayoutManager) {
            if (mBuilder.orientation == GridLayoutManager.VERTICAL) {
                if (pos % spanCount == 0) {
                    return true;
                }
            } else if (mBuilder.orientation == GridLayoutManager.HORIZONTAL) {
                if (pos < spanCount) {
                    return true;
                }
            }
        }
        return false;
    }

    // Is the item at the rightmost of grid
    private boolean isLastColumn(RecyclerView parent, int pos, int spanCount, int childCount) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) lm;
            GridLayoutManager.SpanSizeLookup spanSize = layoutManager.getSpanSizeLookup();

            if (mBuilder.orientation == GridLayoutManager.VERTICAL) {
                // The last item qualifies only when it fills every span by itself; any other item
                // qualifies when the next item's span index is 0, meaning that item wraps to a new
                // row.
                if (pos == childCount - 1) {
                    return spanSize.getSpanSize(pos) == spanCount;
                }
                int next = spanSize.getSpanIndex(pos + 1, spanCount);

                if (next == 0) {
                    return true;
                }
            } else if (mBuilder.orientation == GridLayoutManager.HORIZONTAL) {
                // Horizontally, the last column is the group that begins at findLastRowStart.
                if (pos >= findLastRowStart(parent, layoutManager)) {
                    return true;
                }
            }


        } else if (lm instanceof StaggeredGridLayoutManager) {
            if (mBuilder.orientation == GridLayoutManager.VERTICAL) {
                if ((pos + 1) % spanCount == 0) {
                    return true;
                }
            }
            // This check applies in either orientation: with 3 spans and 7 items the threshold is
            // 7 - 1 = 6, so only position 6 qualifies through it.
            if (pos >= (childCount - (childCount % spanCount))) {
                return true;
            }
        }
        return false;
    }

    // 获取最后一行的起始index
    private int findLastRowStart(RecyclerView parent, GridLayoutManager layoutManager) {
        // Scans back from the last item to the nearest one with span index 0: 7 one-span items in
        // 3 spans return 6. An empty adapter skips the loop and returns -1, which every position
        // is at or above.
        GridLayoutManager.SpanSizeLookup mSpanS = layoutManager.getSpanSizeLookup();
        int spanCount = layoutManager.getSpanCount();
        int i = parent.getAdapter().getItemCount() - 1;
        int lastPosition = i;
        for (; i >= 0; i--) {
            int spanIndex = mSpanS.getSpanIndex(i, spanCount);
            if (spanIndex == 0) {
                return i;
            }
        }
        return lastPosition;
    }

    // Is the item at the bottom of grid
    private boolean isLastRow(RecyclerView parent, int pos, int spanCount, int childCount) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) lm;
            GridLayoutManager.SpanSizeLookup spanSize = layoutManager.getSpanSizeLookup();
            if (mBuilder.orientation == GridLayoutManager.VERTICAL) {
                if (pos >= findLastRowStart(parent, layoutManager)) {
                    return true;
                }
            }
            if (mBuilder.orientation == GridLayoutManager.HORIZONTAL) {


                // Mirrors isLastColumn's vertical test: the last item qualifies only if it spans
                // everything, and any other item qualifies when the next item starts at span index
                // 0.
                if (pos == childCount - 1) {
                    return spanSize.getSpanSize(pos) == spanCount;
                } else {
                    int next = spanSize.getSpanIndex(pos + 1, spanCount);

                    // 下一项从新的一行开始
                    if (next == 0) {
                        return true;
                    }
                }
            }
        } else if (lm instanceof StaggeredGridLayoutManager) {
            if (mBuilder.orientation == GridLayoutManager.VERTICAL) {
                // Same trailing-group threshold as isLastColumn: 7 items in 3 spans leave only
                // position 6.
                if (pos >= childCount - (childCount % spanCount)) {
                    return true;
                }
            } else if (mBuilder.orientation == GridLayoutManager.HORIZONTAL) {
                if ((pos + 1) % spanCount == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private int getSpanCountOf(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            return ((GridLayoutManager) lm).getSpanCount();
        } else if (lm instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) lm).getSpanCount();
        }
        // Any other layout manager, or none, is treated as a single span.
        return 1;
    }

    public static final class Builder{
        /**
         * Defaults draw nothing: zero sizes, all edge flags off, no drawers, and vertical
         * orientation.
         */
        int orientation = GridLayoutManager.VERTICAL;
        int dividerHeight = 0;
        int dividerWidth = 0;
        boolean drawStartEdge = false;
        boolean drawEndEdge = false;
        boolean drawBetweenEdges = false;

        DividerDrawer verticalDivider = null;
        DividerDrawer horizontalDivider = null;

        public Builder setOrientation(int _orientation){
            orientation = _orientation;
            return this;
        }

        public Builder setDividerHeight(int height){
            dividerHeight = height;
            return this;
        }

        public Builder setDividerWidth(int _dividerWidth){
            dividerWidth = _dividerWidth;
            return this;
        }

        public Builder setDrawStartEdge(boolean _drawStartEdge){
            drawStartEdge = _drawStartEdge;
            return this;
        }

        public Builder setDrawEndEdge(boolean _drawEndEdge){
            drawEndEdge = _drawEndEdge;
            return this;
        }

        public Builder setDrawBetweenEdges(boolean _drawBetweenEdges){
            drawBetweenEdges = _drawBetweenEdges;
            return this;
        }

        public Builder setVerticalDivider(DividerDrawer _verticalDivider){
            verticalDivider = _verticalDivider;
            return this;
        }

        public Builder setHorizontalDivider(DividerDrawer _horizontalDivider){
            horizontalDivider = _horizontalDivider;
            return this;
        }

        public GridDivider build(){
            return new GridDivider(this);
        }
    }

}
