// Stand-in for Google Play services' ConnectionResult: the stand-in client never fails to connect,
// so this only carries the type of GoogleApiClient.OnConnectionFailedListener.
package com.google.android.gms.common;

public class ConnectionResult {
}
