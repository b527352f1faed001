/*
 * Opens turn-by-turn navigation in the Google Maps app to an ephemeral lot picked on the map. If
 * that app is not installed nothing happens, and there is no in-app fallback.
 */
package de.lanlerix.ui.commands.consumer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.ui.commands.AbstractLanlerixCommand;

public class EphemeralLotSelectedCommand extends AbstractLanlerixCommand {

	@Override
	public void executeInternal(AbstractLanlerixEvent event) {

		EphemeralLot lot = event.getParcelable("lot", EphemeralLot.class);
		LatLng latLng = lot.getLoc().toLatLng();

		if (isPackageInstalled("com.google.android.apps.maps")) {
			launchExternalNavigation(latLng, lot.getMarkerTitle(fragment.getSherlockActivity()));
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false here.
	 */
	private boolean isPackageInstalled(String packagename) {
		try {
			fragment.getSherlockActivity().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	private void launchExternalNavigation(LatLng latLng, String destName) {
		// Launch Navigation via google maps externally
		final String uri = "http://maps.google.com/maps?daddr=" + Uri.encode(destName) + "@" + latLng.latitude + ","
		        + latLng.longitude + "&dirflg=d" + "&nav=1";

		 Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
		 Uri.parse(uri));
		 // Naming the activity explicitly sends the intent straight to it, without a chooser.
		 // NEW_TASK starts it in its own task, and EXCLUDE_FROM_RECENTS keeps it out of the
		 // recent-apps list.
		 intent.setClassName("com.google.android.apps.maps",
		 "com.google.android.maps.driveabout.app.NavigationActivity");
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		 Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		 fragment.getSherlockActivity().startActivity(intent);
	}

}
