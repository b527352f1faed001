// Stand-in for Google Play services' API token (not served): names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
