// Stand-in for Google Play services' geofence (not served): a circle to watch; nothing here watches it.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    final class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Builds even with fields unset, unlike the library, which throws when the request id,
         * region, transition types or expiration is missing; the values show only in toString.
         */
        public Geofence build() {
            final String text = "Geofence(" + requestId + ", " + latitude + "," + longitude + ", r=" + radius
                    + " m, expires in " + expirationDuration + " ms, transitions " + transitionTypes + ")";
            return new Geofence() {
                @Override
                public String toString() {
                    return text;
                }
            };
        }
    }
}
