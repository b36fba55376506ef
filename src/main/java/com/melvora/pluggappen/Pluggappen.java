/*
 * A Cordova activity that shows one page from the bundled www folder. On first creation it takes
 * the "pageToLoad" extra, which the alarm receiver sets. It falls back to "index" when the extra
 * is missing or would resolve outside the web root, then loads the page with a splash screen. A
 * flag saved in the instance state stops a recreated activity from reusing the extra. Long presses
 * on the web view are consumed, and the start, restart and resume overrides only log.
 */
package com.melvora.pluggappen;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.melvora.studyfocus.R;

import org.apache.cordova.DroidGap;

import java.io.File;
import java.io.IOException;

public class Pluggappen extends DroidGap {
	
	/**
	 * Set to true once the intent's page extra has been used. It survives recreation through
	 * onSaveInstanceState.
	 */
	private boolean extrasClearedOut = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	String pageToLoad = null;
    	// After recreation, for example on rotation, the bundle carries the saved flag, so the
    	// extra is skipped and "index" loads.
    	if (savedInstanceState != null && savedInstanceState.getBoolean("extras_cleared_out", false)) {
            extrasClearedOut = true;
        }
    	if (!extrasClearedOut) {
    		pageToLoad = getIntent().getStringExtra("pageToLoad");
    		extrasClearedOut = true;
    	}
    	Log.d("pa", "PageToLoad =" + pageToLoad);
        // For example, "../x" resolves to /android_asset/x.html. That path is not under
        // /android_asset/www/, so "index" loads instead.
        if (pageToLoad==null || !isInsideWebRoot(pageToLoad)) {
        	pageToLoad="index";
        }
        Log.e("pa", "Version: 23");
        Log.d("pa", "Pluggappen.onCreate()");
        Log.d("pa", "getStringExtra =" + getIntent().getStringExtra("pageToLoad"));
        Log.d("pa", "PageToLoad =" + pageToLoad);
        super.setIntegerProperty("splashscreen", R.drawable.splashxml);
        super.setIntegerProperty("loadUrlTimeoutValue", 7000);
        super.onCreate(savedInstanceState);
        // Uri.encode leaves "/" intact, so pages in subfolders still resolve. The 10000 is the
        // time in milliseconds that the splash screen stays shown.
        super.loadUrl("file:///android_asset/www/"+Uri.encode(pageToLoad, "/")+".html", 10000);
        // Returning true consumes the long press, so the web view runs no default long-press
        // action.
        appView.setOnLongClickListener(
            new View.OnLongClickListener() {
                  @Override
                  public boolean onLongClick(View v) {
                    // Do nothing
                    return true;
                  }
              });
    }
    
    
    /**
     * Only the path strings are resolved, so the asset is never read. The canonical path collapses
     * "..", and the trailing separator keeps a path like "/android_asset/www2" from passing. An
     * IOException counts as outside.
     */
    private static boolean isInsideWebRoot(String page) {
        File base = new File("/android_asset/www");
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            String pagePath = new File(base, page + ".html").getCanonicalPath();
            return pagePath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saved so that onCreate can tell after recreation that the extra was already used.
      outState.putBoolean("extras_cleared_out", extrasClearedOut);
    }
    
    
    @Override
    public void onRestart() {
    	super.onRestart();
    	// This reads the extra only for logging. The value never changes which page is loaded.
    	String pageToLoad = getIntent().getStringExtra("pageToLoad");
    	Log.d("pa", "onRestart()");
    	Log.d("pa", "PageToLoad =" + pageToLoad);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	String pageToLoad = getIntent().getStringExtra("pageToLoad");
    	Log.d("pa", "onStart()");
    	Log.d("pa", "PageToLoad =" + pageToLoad);
    }
    
    
    @Override
    public void onResume() {
    	String pageToLoad = getIntent().getStringExtra("pageToLoad");
    	Log.d("pa", "onResume()");
    	Log.d("pa", "PageToLoad =" + pageToLoad);
    	super.onResume();
    }
    
}
