/*
 * Callback through which widgets report the application entry the user picked.
 */
package xtv.launcher.widgets;

import xtv.launcher.content.AppInfo;

public interface ApplicationsChangeListener {
    void onGameSelected(AppInfo info);
}
