/*
 * Builds the launcher's app list by merging an XML app config with the launcher activities
 * installed on the device. init reads the config, which is downloaded when the server has
 * something newer and otherwise comes from the stored copy, seeded from the bundled asset on first
 * run. It turns config entries into known apps keyed by package, merges them with installed
 * launcher activities, and then applies per-package category overrides. The result is kept in
 * appList, which getApps returns and which stays null until init has run.
 */
package xtv.launcher.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xtv.launcher.MainActivity;

import xtvapps.core.AndroidUtils;
import xtvapps.core.ParserException;
import xtvapps.core.SimpleXML;
import xtvapps.core.Utils;

@SuppressLint("DefaultLocale")
public class AppInfoManager {
	
	private static final String LOGTAG = AppInfoManager.class.getSimpleName();
	
	private List<AppInfo> appList = null;
	private PackageManager packageManager = null;
	private Context context = null;
	
	public AppInfoManager(final Context context) {
		this.context = context;
		packageManager = context.getPackageManager();
	}
	
	/**
	 * A null version is sent to the server as "factory". The returned version is the root
	 * "version" attribute of whichever document was used. createAppInfoList must run before
	 * updateCustomCategories, because the latter walks appList.
	 */
	public String init(final String lastConfigVersion) throws IOException, ParserException {
	    Log.d(LOGTAG, "Init with config version: "+lastConfigVersion);
	    
	    String s = lastConfigVersion == null ? "factory" : lastConfigVersion;
	    File configFile = new File(context.getFilesDir(), "config.xml");
	    Document config = readConfigFile(configFile, s);
	    String currentVersion = config.getDocumentElement().getAttribute("version");
	    createAppInfoList(createActivityList(), createKnownAppList(config));
	    updateCustomCategories(MainActivity.getCustomCategories());
	    
	    Log.d(LOGTAG, "Current version is "+currentVersion);
	    
	    return currentVersion;
	}

    /**
     * A custom category replaces every config category of that app with a single one. It is not
     * upper-cased here, unlike config categories.
     */
    private void updateCustomCategories(Map<String, String> customCategories) {
        Log.d(LOGTAG, "Using custom categories "+customCategories);
        for (AppInfo a : appList) {
            String custom = customCategories.get(a.getPackageName());
            if (custom != null) {
                Log.d(LOGTAG, "app custom category "+a.getPackageName()+ " is " + custom);
                a.setCategories(new String[]{ custom });
            }
        }
    }

    /**
     * Copying the asset on first run guarantees that the fallback parse below has a file to read.
     * Network and parse errors of the download are only printed, so the method falls back to the
     * stored file. Errors reading or parsing the stored file propagate to the caller.
     */
    private Document readConfigFile(File configFile, String lastConfigVersion) throws IOException, ParserException {
        if (!configFile.exists()) {
            InputStream is = context.getAssets().open("config.xml");
            OutputStream os = new FileOutputStream(configFile);
            Utils.copyFile(is, os);
        }

        Document d = null;
        File newConfigFile = new File(configFile.getAbsolutePath()+".new");
        try {
            String url = "https://api.launcher.example/services/getLauncherConfig.php?since={version}".replace("{version}", lastConfigVersion);
            Log.d(LOGTAG, "Load config from "+url);
            byte[] configData = Utils.httpGet(url);
            String config = new String(configData, "UTF-8");
            // A trimmed reply of exactly "updated" means the stored copy is current, so d stays
            // null and the stored file is parsed below.
            if (config.trim().equals("updated")) {
                Log.d(LOGTAG, "Config is up to date");
            } else {
                Utils.saveBytes(newConfigFile, configData);
                InputStream is = new FileInputStream(newConfigFile);
                d = SimpleXML.parse(is);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserException e) {
            e.printStackTrace();
        }
        
        // The downloaded file replaces config.xml only after it parsed, so a bad download never
        // overwrites a working config.
        if (d != null) {
            newConfigFile.renameTo(configFile);
        } else {
            d = SimpleXML.parse(configFile);
        }
        return d;
    }

    /**
     * Builds one entry per config "app" element, keyed by package, so a later duplicate package
     * replaces an earlier one. In signed builds, entries marked sideload and entries for packages
     * that are not installed are skipped.
     */
    private Map<String, AppInfo> createKnownAppList(Document d) {
        Map<String, AppInfo> map = new HashMap<String, AppInfo>();
        List<Element> apps = SimpleXML.getElements(d.getDocumentElement(), "app");
        for (Element app : apps) {
            boolean sideLoad = SimpleXML.getBoolAttribute(app, "sideload", false);
            if (sideLoad && MainActivity.isSigned) continue;
            
            String packageName = SimpleXML.getAttribute(app, "package");
            if (MainActivity.isSigned && !AndroidUtils.isAPKInstalled(context, packageName)) continue;
                    
            AppInfo appInfo = new AppInfo();
            appInfo.setAppName(SimpleXML.getAttribute(app, "name"));
            appInfo.setPackageName(packageName);
            appInfo.setIconName(SimpleXML.getAttribute(app, "icon"));
            appInfo.setLocation(SimpleXML.getAttribute(app, "location"));
            appInfo.setRecommended(SimpleXML.getBoolAttribute(app, "recommended", false));
            // Stays false unless createAppInfoList matches the package to an installed launcher
            // activity.
            appInfo.setInstalled(false);
            Log.d(LOGTAG, "Built info for "+appInfo.getAppName()+" from config");
            
            List<Element> categories = SimpleXML.getElements(app, "category");
            String[] catNames = new String[categories.size()];
            
            for (int cn = 0; cn < categories.size(); cn++) {
                // Upper-cased so the names can match CategoryInfoManager.Category constants, which
                // resolveCategory looks up with valueOf.
                catNames[cn] = SimpleXML.getText(categories.get(cn)).toUpperCase();
                Log.d(LOGTAG, "Added category "+catNames[cn]);
            }
            
            appInfo.setCategories(catNames);
            map.put(appInfo.getPackageName(), appInfo);
        }
        return map;
    }

    /**
     * The known map is consumed. Each matched entry is removed, so what remains afterwards is
     * config apps with no installed launcher activity. A reused config entry keeps its icon,
     * location, categories and recommended flag, but its name is replaced by the activity label.
     * If a package has two launcher activities, only the first reuses the config entry and the
     * second gets a bare AppInfo.
     */
    private void createAppInfoList(List<ResolveInfo> activities, Map<String, AppInfo> known) {
        List<AppInfo> packageList = new ArrayList<AppInfo>();

        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        Map<String, PackageInfo> candidates = new HashMap<String, PackageInfo>();
        for (PackageInfo packageInfo : packages) {
            candidates.put(packageInfo.packageName, packageInfo);
        }

        for (ResolveInfo resolveInfo : activities) {
            PackageInfo packageInfo = candidates.get(resolveInfo.activityInfo.packageName);
            // Skips activities whose package is missing from the installed-package list.
            if (packageInfo == null) continue;
           
            AppInfo appInfo = known.get(packageInfo.packageName);
            if (appInfo != null) {
                known.remove(packageInfo.packageName);
            } else {
                appInfo = new AppInfo();
            }
            
            appInfo.setAppName(resolveInfo.loadLabel(packageManager).toString());
            appInfo.setPackageName(packageInfo.packageName);
            appInfo.setVersionName(packageInfo.versionName);
            appInfo.setVersionCode(packageInfo.versionCode);
            appInfo.setClassName(resolveInfo.activityInfo.name);
            appInfo.setActivityInfo(resolveInfo.activityInfo);
            appInfo.setInstalled(true);
            packageList.add(appInfo);

            Log.d("INSTALL","Package "+packageInfo.packageName+" is installed");
        }
        
        // Leftover config apps are listed, still marked not installed, only when recommended.
        for (AppInfo app : known.values()) {
            if (app.isRecommended()) {
                packageList.add(app);
            }
        }

        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(packageList, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                return lhs.getAppName().compareTo(rhs.getAppName());
            }           
        });
        this.appList = packageList;
    }

    /**
     * Asks for every activity that handles MAIN with the LAUNCHER category, which are the apps
     * that show in a home screen.
     */
    private List<ResolveInfo> createActivityList() {
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return packageManager.queryIntentActivities(intent, 0);
    }

	
	public void packageDebug() {
		if (appList != null) {
			for (AppInfo a : appList) {
				Log.v("PACKINFO: ", "{appName:"+a.getAppName()+", packageName:"+a.getPackageName()+", className:"+a.getClassName()+", versionName:"+a.getVersionName()+", versionCode:"+a.getVersionCode()+"}");
			}
		}
	}
	
	/**
	 * Returns null until init has completed.
	 */
	public List<AppInfo> getApps(){
		return appList;
	}
	
}
