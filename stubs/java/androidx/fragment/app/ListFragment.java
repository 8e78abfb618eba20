// Stand-in for androidx.fragment.app.ListFragment (AndroidX Fragment library): binds its adapter to the
// ListView with id android.R.id.list in its view.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {
    private ListAdapter mAdapter;

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        ListView list = getListView();
        if (list != null) list.setAdapter(adapter);
    }

    public ListView getListView() {
        View view = getView();
        return view == null ? null : (ListView) view.findViewById(android.R.id.list);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mAdapter != null) setListAdapter(mAdapter);
    }
}
