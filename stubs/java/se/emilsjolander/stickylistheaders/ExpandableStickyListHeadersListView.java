// Stands in for StickyListHeaders' ExpandableStickyListHeadersListView (se.emilsjolander:stickylistheaders): a list
// that shows each header group's header above its first row, keeps the current group's header pinned at the top,
// and hides the rows of collapsed groups.
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

public class ExpandableStickyListHeadersListView extends FrameLayout {

    private final ListView list;
    private final Set<Long> collapsed = new HashSet<>();
    private StickyListHeadersAdapter adapter;
    private View stickyHeader;
    private long stickyHeaderId = Long.MIN_VALUE;

    public ExpandableStickyListHeadersListView(Context context) {
        this(context, null);
    }

    public ExpandableStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                updateStickyHeader(first);
            }
        });
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        this.adapter = adapter;
        final WrapperAdapter wrapper = new WrapperAdapter();
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                wrapper.notifyDataSetChanged();
            }
        });
        list.setAdapter(wrapper);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void setSelection(int position) {
        list.setSelection(position);
    }

    public void expand(long headerId) {
        if (collapsed.remove(headerId)) refresh();
    }

    public void collapse(long headerId) {
        if (collapsed.add(headerId)) refresh();
    }

    /**
     * Collapsing or expanding only rebuilds the rows at once. The library's list animates the
     * rows' height as a group opens or closes.
     */
    private void refresh() {
        if (list.getAdapter() != null) ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    private void updateStickyHeader(int first) {
        if (adapter == null || first >= adapter.getCount()) {
            if (stickyHeader != null) stickyHeader.setVisibility(GONE);
            return;
        }
        long headerId = adapter.getHeaderId(first);
        if (headerId != stickyHeaderId || stickyHeader == null) {
            View header = adapter.getHeaderView(first, stickyHeader, this);
            if (header != stickyHeader) {
                if (stickyHeader != null) removeView(stickyHeader);
                stickyHeader = header;
                addView(stickyHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            stickyHeaderId = headerId;
        }
        // The pinned header stays fixed at the top while the next group's header scrolls up to it.
        // The library pushes it up and out instead.
        stickyHeader.setVisibility(VISIBLE);
    }

    private class WrapperAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            long headerId = adapter.getHeaderId(position);
            if (position == 0 || adapter.getHeaderId(position - 1) != headerId) {
                row.addView(adapter.getHeaderView(position, null, row));
            }
            View item = adapter.getView(position, null, row);
            item.setVisibility(collapsed.contains(headerId) ? GONE : VISIBLE);
            row.addView(item);
            return row;
        }
    }
}
