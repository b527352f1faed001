// Stand-in for Google Play services' map fragment (not served): a plain view and a GoogleMap kept in memory.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private static final String MAP_OPTIONS = "MapOptions";

    private GoogleMap map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // the options the app may pass set nothing this map draws; they are only read
        final GoogleMapOptions options = args != null ? (GoogleMapOptions) args.getParcelable(MAP_OPTIONS) : null;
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
