/*
 * Shows a static page: onCreateView inflates fragment_intro2 into the given container without
 * attaching it, leaving that to the fragment manager, and the fragment keeps no state and sets no
 * listeners.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;

public class Intro2Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_intro2, container, false);
        return rootView;
    }
}
