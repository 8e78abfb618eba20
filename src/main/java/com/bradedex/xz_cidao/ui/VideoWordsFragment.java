/*
 * Lists the words of PracticeHolder's notebook with WordListAdapter2 and lets one row expand at a
 * time. A tap toggles the adapter's expandedPosition, setting it to the tapped row or back to -1
 * when the same row is tapped again. It then redraws the list and passes the tapped notebook word
 * to ProfileHolder.selectWord.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.widget.WordListAdapter2;

import analytics.PracticeHolder;
import analytics.ProfileHolder;

public class VideoWordsFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static VideoWordsFragment newInstance() {
        VideoWordsFragment frag = new VideoWordsFragment();
        final Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    protected ListView listView;

    protected WordListAdapter2 wordAdapter;

    private void setupList(View v) {
        listView = (ListView) v.findViewById(R.id.wordListView);
        wordAdapter = new WordListAdapter2(getActivity(), listView);
        // The adapter gets the same notebook that onItemClick later reads words from by position,
        // so row positions index into that notebook.
        wordAdapter.setNotebook(PracticeHolder.getNoteBook());
        listView.setAdapter(wordAdapter);

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle saveInstaceState) {
        super.onCreate(saveInstaceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_video_learn_words, container, false);
        setupList(rootView);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping row 3 twice sets expandedPosition to 3 and then back to -1, which collapses the
        // row.
        if (wordAdapter.expandedPosition == position) {
            //click on the same one, release
            wordAdapter.expandedPosition = -1;
        } else {
            wordAdapter.expandedPosition = position;
        }
        wordAdapter.notifyDataSetChanged();
        //here we need to update the list view status, by expand the word item
        listView.invalidateViews();

        // The word is selected on every tap, including the tap that collapses the row.
        ProfileHolder.getInstance().selectWord(
                PracticeHolder.getNoteBook().ReadWord(
                        position
                )
        );
    }

}
