/*
 * Listens for package broadcasts and tells MainActivity which package changed. A removal that is
 * part of a replace is skipped. Packages in ignorePackages are also skipped, by matching the
 * package name taken from the intent's data string.
 */
package xtv.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
	/**
	 * Changes to these packages do not trigger MainActivity.onPackagesChanged.
	 */
	String[] ignorePackages = new String[] {"com.google.android.gms", "com.google.android.googlequicksearchbox"};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
				&& intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			// do not process replace
		} else {

			Log.d("INSTALL", intent.getDataString());
			Log.d("INSTALL", intent.getExtras().keySet().toString());
			Log.d("INSTALL", "Action " + intent.getAction() +
					" replacing:" + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));

			boolean ignore = false;
			// The data string has the form "package:<name>", so removing the prefix leaves the
			// bare package name.
			String packageName = intent.getDataString().replace("package:", "");
			
			for (String ignorePackage : ignorePackages) {
				ignore = ignorePackage.equals(packageName);
				// The loop stops at the first match; without the break, a later non-matching entry
				// would reset ignore to false.
				if (ignore) break;
			}

			if (!ignore) MainActivity.onPackagesChanged(packageName);
		};
	}
}
