/*
 * Sends the driver to a selected parking space by handing its location to the Google Maps app for
 * driving navigation. executeInternal reads the ParkingSpace parcel from the event and checks
 * through the package manager that Maps is installed. Only then does it build a navigation URL and
 * start the Maps navigation activity; if Maps is missing, the command does nothing.
 */
package de.lanlerix.ui.commands.consumer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.ui.commands.AbstractLanlerixCommand;

public class ParkingSpaceSelectedCommand extends AbstractLanlerixCommand {

	@Override
	public void executeInternal(AbstractLanlerixEvent event) {
		ParkingSpace space = event.getParcelable("space", ParkingSpace.class);
		LatLng latLng = space.getLoc().toLatLng();
		if (isPackageInstalled("com.google.android.apps.maps")) {
			// google maps integration
			launchExternalNavigation(latLng, space.getMarkerTitle(fragment.getSherlockActivity()));
		}
	}


	private boolean isPackageInstalled(String packagename) {
		// The package counts as found unless getPackageInfo throws NameNotFoundException.
		boolean found = true;
		try {
			fragment.getSherlockActivity().getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		return found;
	}

	private void launchExternalNavigation(LatLng latLng, String destinationName) {
		StringBuilder url = new StringBuilder("http://maps.google.com/maps?");
		url.append("daddr=").append(Uri.encode(destinationName)).append('@').append(latLng.latitude).append(',').append(latLng.longitude);
		url.append("&dirflg=d&nav=1");

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
		// Naming the exact activity opens navigation directly instead of showing a chooser of apps
		// that handle the URL.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		fragment.getSherlockActivity().startActivity(intent);
	}
}
