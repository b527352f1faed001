// Stand-in for Google Play services' map fragment (not served): a plain view and a GoogleMap kept in memory.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        map = new GoogleMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = new FrameLayout(getActivity());
        map.setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        map.setView(null);
        super.onDestroyView();
    }

    /** The map, from onCreate on (null before). */
    public final GoogleMap getMap() {
        return map;
    }
}
