/*
 * Builds Google Maps marker options for clusterkraf cluster points. A single point gets a marker
 * chosen by the type of its tag, while a group gets a composite icon whose picture reflects which
 * kinds of parking it holds and whose text shows its member count. The constructor prepares three
 * white, bold, centred text paints once from dimension resources. choose() tallies a group through
 * ClusterInfo, getIcon() picks a drawable from that tally, and getClusterBitmap() decodes the
 * drawable and paints the count on it. The Context is held only weakly, so once it has been
 * collected, choose() leaves the options untouched.
 */
package de.lanlerix.ui.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

import de.lanlerix.R;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.utilities.MapUtil;

import java.lang.ref.WeakReference;

public class ClustercraftMarkerOptionsChooser extends MarkerOptionsChooser {

    /**
     * Weak so this chooser does not keep the Context alive; choose() checks it before each use.
     */
    private final WeakReference<Context> contextRef;
    private final Paint clusterPaintSmall;
    private final Paint clusterPaintLarge;
    private final Paint clusterPaintMedium;

    public ClustercraftMarkerOptionsChooser(Context context) {
        super();
        this.contextRef = new WeakReference<Context>(context);

        Resources res = context.getResources();

        // The medium paint is configured first and serves as the template that the small and large
        // paints copy, so only their text sizes differ.
        clusterPaintMedium = new Paint();
        clusterPaintMedium.setColor(Color.WHITE);
        clusterPaintMedium.setAlpha(255);
        clusterPaintMedium.setTextAlign(Paint.Align.CENTER);
        clusterPaintMedium.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        clusterPaintMedium.setTextSize(res.getDimension(R.dimen.cluster_text_size_medium));

        // The copy constructor carries over colour, alpha, alignment and typeface, so only the
        // size has to be replaced afterwards.
        this.clusterPaintSmall = new Paint(clusterPaintMedium);
        this.clusterPaintSmall.setTextSize(res.getDimension(R.dimen.cluster_text_size_small));

        this.clusterPaintLarge = new Paint(clusterPaintMedium);
        this.clusterPaintLarge.setTextSize(res.getDimension(R.dimen.cluster_text_size_large));

    }

    @Override
    public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
        Context context = contextRef.get();
        if (context != null) {
            Resources res = context.getResources();
            // A point with more than one member is a cluster; a point of size 1 is a single lot
            // shown with its own marker.
            boolean clustered = (clusterPoint.size() > 1);

            if (clustered) {

				/*
                 * We have a cluster in our hands:
				 */

                ClusterInfo info = new ClusterInfo(clusterPoint);
                final int count = clusterPoint.size();
                // For example, 3 garages and 2 spaces give the combined garage-and-space icon
                // labelled 5.
                BitmapDescriptor icon = getIcon(res, info, count);

                markerOptions.icon(icon);
                // With this anchor, the bottom edge of the icon, centred horizontally, sits on the
                // cluster position.
                markerOptions.anchor(0.5f, 1.0f);

            } else {

				/*
				 * We have a single leaf at hand:
				 */

                final InputPoint inputPoint = clusterPoint.getPointAtOffset(0);
                // The runtime type of the attached tag decides which marker style is applied.
                Object tag = inputPoint.getTag();

                if (tag instanceof ParkingSpace) {
				/*
				 * Default markers for ParkingSpaces:
				 */
                    final ParkingSpace space = (ParkingSpace) tag;
                    // Each ParkingSpace supplies its own drawable resource, so the icon can vary
                    // from space to space.
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(space.getMarkerResourceId());
                    markerOptions.icon(icon);
                } else if (tag instanceof CommunityLotInfo) {
				/*
				 * Customized markers for CommunityLots:
				 */
                    final CommunityLotInfo communityLotInfo = (CommunityLotInfo) tag;
                    // MapUtil applies the community lot styling directly to the options passed in.
                    MapUtil.changeOptionsForCommunityLot(markerOptions, communityLotInfo);

                } else {
				/*
				 * Customized markers for EphemeralLots:
				 */
                    final EphemeralLot ephemeralLot = (EphemeralLot) tag;
                    // Every tag that is neither a ParkingSpace nor a CommunityLotInfo is treated
                    // as an EphemeralLot and styled by MapUtil.
                    MapUtil.changeOptionsForEphemeralLot(markerOptions, ephemeralLot);
                }
            }
        }
    }

    /**
     * Tally of a cluster's members by kind, filled once in the constructor; getIcon() only checks
     * whether each count is above zero.
     */
    private class ClusterInfo {

        private int garages;
        private int normalSpaces;
        private int communityLots;
        private int ephemeralLots;

        public ClusterInfo(ClusterPoint clusterPoint) {

            // Walks every member; tags of any other type increase no counter.
            for (int i = 0; i < clusterPoint.size(); i++) {
                InputPoint p = clusterPoint.getPointAtOffset(i);
                if (p.getTag() instanceof ParkingSpace) {
                    handleParkingSpace((ParkingSpace) p.getTag());
                } else {
                    if (p.getTag() instanceof CommunityLotInfo) {
                        this.communityLots++;
                    }
                    if (p.getTag() instanceof EphemeralLot) {
                        this.ephemeralLots++;
                    }
                }
            }
        }

        /**
         * isGarage() and isSpace() are checked independently, so one space can count toward both
         * totals or toward neither.
         */
        private void handleParkingSpace(ParkingSpace p) {
            if (p.isGarage()) {
                this.garages++;
            }

            if (p.isSpace()) {
                this.normalSpaces++;
            }
        }
    }

    /**
     * Maps the four presence flags onto seven drawables, testing the most mixed combinations
     * first; community and ephemeral lots share the "c" variants.
     */
    private BitmapDescriptor getIcon(Resources res, ClusterInfo info, final int count) {
        int drawableResId = 0;

        boolean g = info.garages > 0;
        boolean s = info.normalSpaces > 0;
        boolean c = info.communityLots > 0;
        boolean ep = info.ephemeralLots > 0;

        // For example, 1 garage and 4 ephemeral lots give g and ep true and s false, so the first
        // two branches fail and the garage-and-community icon is chosen.
        if (g && s && (c || ep)) {
            // g&s&(c|ep)
            drawableResId = R.drawable.ic_cluster_g_c_s;
        } else if (s && (c || ep)) {
            //s&(c|ep)
            drawableResId = R.drawable.ic_cluster_s_c;
        } else if (g && (c || ep)) {
            //g&(c|ep)
            drawableResId = R.drawable.ic_cluster_g_c;
        } else if (g && s) {
            //g&s
            drawableResId = R.drawable.ic_cluster_g_s;
        } else if (g) {
            drawableResId = R.drawable.ic_cluster_g;
        } else if (s) {
            drawableResId = R.drawable.ic_cluster_s;
        } else {
            // only c || only ep
            drawableResId = R.drawable.ic_cluster_c;
        }

        // The label is the cluster size passed in, not the sum of the tallies, so members of other
        // types are still counted.
        return BitmapDescriptorFactory.fromBitmap(getClusterBitmap(res, drawableResId, count));
    }

    /**
     * Draws the cluster size onto the given drawable.
     */
    @SuppressLint("NewApi")
    private Bitmap getClusterBitmap(Resources res, int drawableResId, final int size) {

    /*
     * The marker image may be an immutable bitmap, so we may need a mutable copy for our canvas to
	 * draw on:
	 */
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inMutable is only honoured from Honeycomb on; on older versions the decoded bitmap may
        // be immutable and is copied below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
        }

        Bitmap bm = BitmapFactory.decodeResource(res, drawableResId, options);

        if (!bm.isMutable()) {
            // Canvas needs a mutable bitmap, so the ARGB_8888 copy becomes the drawing surface
            // whenever decoding did not yield one.
            bm = bm.copy(Bitmap.Config.ARGB_8888, true);
        }

		/*
		 * Write the cluster label on the image:
		 */

        Canvas clusterCanvas = new Canvas(bm);

        float verticalTextPosition = 0;
        Paint paint;

        // Fewer digits get larger text, placed slightly lower: 42 uses the large paint at 50% of
        // the height, 350 the medium paint at 46%, and 1200 the small paint at 42%.
        if (size < 100) {
            paint = clusterPaintLarge;
            verticalTextPosition = bm.getHeight() * 0.50f;
        } else if (size < 1000) {
            paint = clusterPaintMedium;
            verticalTextPosition = bm.getHeight() * 0.46f;
        } else {
            paint = clusterPaintSmall;
            verticalTextPosition = bm.getHeight() * 0.42f;
        }

        // With centred alignment, x is the horizontal middle of the bitmap and y is the text
        // baseline.
        clusterCanvas.drawText(String.valueOf(size), bm.getWidth() * 0.5f, verticalTextPosition, paint);

        return bm;
    }

}
