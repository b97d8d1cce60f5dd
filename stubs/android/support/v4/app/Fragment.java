// Stand-in for the Android support library v4 Fragment: the platform android.app.Fragment,
// managed by the activity's platform fragment manager.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
