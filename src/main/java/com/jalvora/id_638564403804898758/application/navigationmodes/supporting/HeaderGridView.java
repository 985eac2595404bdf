/*
 * Lays a list of header views out as the grid's first rows, ahead of the items of the adapter set
 * on it. setAdapter swaps the given adapter for a HeaderAdapter that wraps it and passes on its
 * change events. Each header takes one full row of numColumns cells: the first cell returns the
 * header's container, stretched to the grid's inner width, and the rest return invisible fillers
 * as tall as that container. Positions past the header cells are shifted back by headers.size() *
 * numColumns and handed to the wrapped adapter.
 */
package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView whose header views come before the items and span the whole row. The adapter it
 * is given is wrapped, so getItem of the grid's own adapter returns null for header rows and the
 * wrapped item otherwise.
 */
public class HeaderGridView extends GridView {

    /**
     * Headers in the order added; the list index is the header's row among the leading rows.
     */
    private final ArrayList<Header> headers = new ArrayList<>();
    private final HeaderAdapter headerAdapter = new HeaderAdapter();
    /**
     * Copy of the column count, changed only through setNumColumns below, which the adapter uses
     * to turn positions into header rows and item indices.
     */
    private int numColumns = 1;

    private static class Header {
        View view;
        FrameLayout container;
        Object data;
        boolean isSelectable;
    }

    public HeaderGridView(Context context) {
        super(context);
    }

    @Override
    public void setNumColumns(int numColumns) {
        // E.g. with 3 columns and 2 headers, the first item moves to position 6.
        this.numColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    public void addHeaderView(View v, Object data, boolean isSelectable) {
        Header header = new Header();
        header.view = v;
        header.data = data;
        header.isSelectable = isSelectable;
        header.container = new FullWidthLayout(getContext());
        header.container.addView(v);
        headers.add(header);
        // Makes the grid shift every item down by one row of cells.
        headerAdapter.notifyDataSetChanged();
    }

    /**
     * Matches by identity and removes only the first header holding v; false means v was not a
     * header.
     */
    public boolean removeHeaderView(View v) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).view == v) {
                // Detaching v from its container lets the caller add it to another parent.
                headers.get(i).container.removeView(v);
                headers.remove(i);
                headerAdapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The given adapter reaches the grid only through headerAdapter, which registers on it and
        // passes its changes on.
        headerAdapter.setWrapped(adapter);
        super.setAdapter(headerAdapter);
    }

    /**
     * Measures to the grid's inner width, so a header in the first column covers the whole row.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // E.g. a 1080 px grid with 24 px padding on each side gives 1032, forced EXACTLY in
            // place of the column width the grid offers.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        private ListAdapter wrapped;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        void setWrapped(ListAdapter adapter) {
            // Unregisters from the replaced adapter so its later changes no longer reach this
            // grid.
            if (wrapped != null) {
                wrapped.unregisterDataSetObserver(observer);
            }
            wrapped = adapter;
            if (wrapped != null) {
                wrapped.registerDataSetObserver(observer);
            }
        }

        /**
         * E.g. 2 headers in 3 columns take 6 cells.
         */
        private int headerCells() {
            return headers.size() * numColumns;
        }

        @Override
        public int getCount() {
            return headerCells() + (wrapped == null ? 0 : wrapped.getCount());
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                // With 3 columns, position 3 gives header 1's data, and position 4 is a filler and
                // gives null.
                return position % numColumns == 0 ? headers.get(position / numColumns).data : null;
            }
            // Position 7 with 6 header cells maps to wrapped item 1.
            return wrapped.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : wrapped.getItemId(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because filler cells, and headers not added as selectable, are disabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                return position % numColumns == 0 && headers.get(position / numColumns).isSelectable;
            }
            return wrapped.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // With no wrapped adapter, 1 is returned, since header cells use ITEM_VIEW_TYPE_IGNORE
            // and need no type of their own.
            return wrapped == null ? 1 : wrapped.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // ITEM_VIEW_TYPE_IGNORE keeps header containers and fillers out of view recycling, so
            // they are never handed back as convertView for items.
            return position < headerCells() ? ITEM_VIEW_TYPE_IGNORE : wrapped.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return wrapped.getView(position - headerCells(), convertView, parent);
            }
            final Header header = headers.get(position / numColumns);
            if (position % numColumns == 0) {
                // The same container is returned each time, so the header view stays in it.
                return header.container;
            }
            // The other cells of a header row are invisible and as tall as the header, so the
            // next row starts below it.
            View filler = new View(parent.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Height comes from the container's last measure; width is whatever the grid
                    // gives the cell.
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.container.getMeasuredHeight());
                }
            };
            filler.setVisibility(INVISIBLE);
            return filler;
        }
    }
}
