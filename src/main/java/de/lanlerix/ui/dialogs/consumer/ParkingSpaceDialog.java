/*
 * Shows a parking space in a dialog with its address, a short capacity summary and an expandable
 * list of detail sections. onCreateDialog reads the space from the arguments and fills the address
 * and capacity lines. It then builds the section headers and their lines and hands both to an
 * ExpandableListAdapter. The address comes from the space when it is present; otherwise it is
 * fetched asynchronously through the Backend geocoder, and the callback writes it only while the
 * fragment is attached. addButtons is protected so a subclass can replace the buttons; by default,
 * confirming stores the space in LanlerixPreferences and posts a selected event.
 */
package de.lanlerix.ui.dialogs.consumer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.R;
import de.lanlerix.backend.Backend;
import de.lanlerix.backend.dto.geocoder.GeocoderHandler;
import de.lanlerix.backend.dto.maps.AddressInfo;
import de.lanlerix.backend.dto.maps.CapacityLive;
import de.lanlerix.backend.dto.maps.EMobilInfo;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.ui.menu.ExpandableListAdapter;
import de.lanlerix.utilities.LanlerixPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

public class ParkingSpaceDialog extends SherlockDialogFragment {

    /**
     * Protected so that subclasses can use the same argument key for the space.
     */
    protected final static String SPACE_KEY = "space";

    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    /**
     * Section titles in display order; each title is also the key in listDataChild for that
     * section's lines.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;

    private ParkingSpace space;

    public static ParkingSpaceDialog newInstance(final ParkingSpace space) {
        ParkingSpaceDialog frag = new ParkingSpaceDialog();
        Bundle args = new Bundle();
        args.putParcelable(SPACE_KEY, space);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Every fill step below reads this field, so it must be set before any of them runs.
        space = getArguments().getParcelable(SPACE_KEY);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.expandable_list, null, false);

        fillAddressLine(rootView);
        fillCapacityLine(rootView);

        // preparing list data
        prepareListData();

        expListView = (ExpandableListView) rootView.findViewById(R.id.lvExp);
        // prepareListData has filled both the header list and the child map by this point, and the
        // adapter is built from them.
        listAdapter = new ExpandableListAdapter(getSherlockActivity(), listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        // The title and icon are resource ids that the space supplies itself.
        builder.setTitle(space.getTitleId());
        builder.setIcon(space.getMarkerResourceId());

        addButtons(builder);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void fillCapacityLine(View rootView) {
        final TextView capacityField = (TextView) rootView.findViewById(R.id.parking_space_capacity);

        CapacityLive capacityLive = space.getCapacityLive();
        Map<String, String> capacity = space.getCapacity();
        // Hidden by default and shown only when live or static capacity data exists.
        capacityField.setVisibility(View.GONE);

        // Live data takes precedence because it gives both the total and the free count. Without
        // live data, a static "all" count is shown with the free count as the unknown text. With
        // neither, the line stays hidden.
        if (capacityLive != null) {

            capacityField.setVisibility(View.VISIBLE);
            capacityField.setText(getCapacitySummary(String.valueOf(capacityLive.getCapacity()), String.valueOf(capacityLive.getFree())));

        } else if (capacity != null && capacity.containsKey("all")) {

            String all = capacity.get("all");
            capacityField.setVisibility(View.VISIBLE);
            capacityField.setText(getCapacitySummary(all, getString(R.string.parking_space_dialog_capacity_unknown)));

        }
    }

    private String getCapacitySummary(String all, String free) {
        // Builds two lines. For a total of 120 and 35 free, it gives the capacity label, ": 120 ",
        // the spaces label, a line break, then the free label, " 35".
        return new StringBuilder().append(getString(R.string.parking_space_dialog_label_capacity)).append(": ").append(all).append(" ")
                .append(getString(R.string.parking_space_dialog_spaces_label)).append("\n").append(getString(R.string.parking_space_dialog_spaces_free_label)).append(" ").append(free).toString();
    }

    private void fillAddressLine(View rootView) {
        final TextView addressField = (TextView) rootView.findViewById(R.id.parking_space_address);

        AddressInfo addressInfo = space.getAddress();
        // A missing address object and one without address details are treated alike: a pending
        // text stays until the geocoder answers.
        if (addressInfo == null || !addressInfo.hasAdressInfo()) {
            addressField.setText(getString(R.string.parking_space_dialog_address_pending));
            Backend.getInstance(getSherlockActivity().getApplicationContext()).getAddressForLatLng(space.getLoc().toLatLng(), new GeocoderHandler.GeocoderHandlerCallback() {
                @Override
                public void onAddress(String address) {
                    // The lookup may finish after the dialog is gone, so the text is set only
                    // while the fragment is still attached.
                    if (isAdded()) {
                        addressField.setText(address);
                    }
                }
            });
        } else {
            addressField.setText(addressInfo.getStreetWithNr());
        }
    }

    protected void addButtons(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.parking_space_dialog_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LanlerixPreferences.getInstance(getSherlockActivity().getApplicationContext()).storeParkingSpace(space);
                LanlerixEventPoster2.postParkingSpaceSelectedEvent(space);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // nothing
            }
        });
    }

    /**
     * Adds one line for each capacity key that getTextForKey knows, with the value placed directly
     * after the label text. Unknown keys are dropped, a null map adds nothing, and the lines
     * follow the map's iteration order.
     */
    private void appendCapacityInfos(final Map<String, String> capacity, final List<String> child, boolean filterAll) {
        if (capacity != null) {
            for (Map.Entry<String, String> entry : capacity.entrySet()) {
                Integer textId = getTextForKey(entry.getKey());
                if (textId != null) {
                    // With filterAll set, the "all" count is left out because the live data has
                    // already added the total.
                    if (!(filterAll && textId == R.string.parking_space_dialog_label_capacity_all)) {
                        child.add(getString(textId) + entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Preparing the list data
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        CapacityLive capacityLive = space.getCapacityLive();
        Map<String, String> capacity = space.getCapacity();

        // The capacity section with live data lists free, total and status, then the static
        // breakdown without "all". With only static data it lists each known key. When there is no
        // live data and the map is null or empty, no capacity section is created.
        if (capacityLive != null) {
            String label = getString(R.string.parking_space_dialog_label_capacity);
            listDataHeader.add(label);
            List<String> child = new ArrayList<String>();
            child.add(getString(R.string.parking_space_dialog_label_capacity_free) + capacityLive.getFree());
            child.add(getString(R.string.parking_space_dialog_label_capacity_total) + capacityLive.getCapacity());
            child.add(getString(R.string.parking_space_dialog_label_capacity_status) + getString(capacityLive.getStatusMessageId()));
            appendCapacityInfos(capacity, child, true);
            // indexOf finds the label that was just added, so each section is keyed by its title
            // text; sections with identical titles would share one map entry.
            listDataChild.put(listDataHeader.get(listDataHeader.indexOf(label)), child);
        } else if (capacity != null && !capacity.isEmpty()) {
            String label = getString(R.string.parking_space_dialog_label_capacity);
            listDataHeader.add(label);
            List<String> child = new ArrayList<String>();
            appendCapacityInfos(capacity, child, false);
            listDataChild.put(listDataHeader.get(listDataHeader.indexOf(label)), child);
        }

        // Operating times and fee texts are shown one list item per string, and only when the list
        // is non-empty.
        List<String> schedule = space.getOperationTime();
        if (schedule != null && !schedule.isEmpty()) {
            String label = getString(R.string.parking_space_dialog_label_operationtime);
            listDataHeader.add(label);
            listDataChild.put(listDataHeader.get(listDataHeader.indexOf(label)), schedule);
        }

        List<String> feeInfos = space.getFeeInfos();
        if (feeInfos != null && !feeInfos.isEmpty()) {
            String label = getString(R.string.parking_space_dialog_label_fee);
            listDataHeader.add(label);
            listDataChild.put(listDataHeader.get(listDataHeader.indexOf(label)), feeInfos);
        }

        EMobilInfo eMobilInfo = space.getEmobil();
        // The e-mobility section shows load power, access and points lines, then one line per plug
        // when any plugs are listed.
        if (eMobilInfo != null) {
            String label = getString(R.string.parking_space_dialog_label_emobil);
            listDataHeader.add(label);
            List<String> child = new ArrayList<String>();
            child.add(getString(R.string.parking_space_dialog_label_emobil_loadpower) + eMobilInfo.getLoadPower());
            child.add(getString(R.string.parking_space_dialog_label_emobil_access) + eMobilInfo.getAccessWith());
            child.add(getString(R.string.parking_space_dialog_label_emobil_points) + eMobilInfo.getPoints());
            List<String> plugs = eMobilInfo.getPlug();
            if (plugs != null && !plugs.isEmpty()) {
                child.addAll(eMobilInfo.getPlug());
            }
            listDataChild.put(listDataHeader.get(listDataHeader.indexOf(label)), child);
        }
    }

    /**
     * Maps the seven known capacity keys to their label resources. Any other key, including null,
     * returns null, which is why the return type is Integer; appendCapacityInfos then skips that
     * entry.
     */
    private Integer getTextForKey(String key) {
        return "all".equals(key) ? Integer.valueOf(R.string.parking_space_dialog_label_capacity_all) : "women".equals(key) ? Integer.valueOf(R.string.parking_space_dialog_label_capacity_women)
                : "impaired".equals(key) ? Integer.valueOf(R.string.parking_space_dialog_label_capacity_impaired) : "car_sharing".equals(key) ? Integer.valueOf(R.string.parking_space_dialog_label_capacity_car_sharing)
                        : "bus".equals(key) ? Integer.valueOf(R.string.parking_space_dialog_label_capacity_bus) : "emobil".equals(key) ? Integer.valueOf(R.string.parking_space_dialog_label_capacity_emobil)
                                : "parent".equals(key) ? Integer.valueOf(R.string.parking_space_dialog_label_capacity_parent) : null;
    }

}
