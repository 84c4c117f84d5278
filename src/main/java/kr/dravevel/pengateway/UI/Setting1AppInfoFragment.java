/*
 * Shows the apps known to the gateway as a grid built from the image files in the AppImage folder,
 * and starts a tapped app or opens its store page. onCreate reads the folder at once and starts
 * PackageProvider.GetAppThread. The thread calls onReadAppList, and on success the folder is read
 * again and the grid refreshed on the UI thread. app_list is the state shared by getAppList, which
 * fills it, and updateUI, which copies it into the adapter.
 */
package kr.dravevel.pengateway.UI;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.provider.PackageProvider;
import kr.dravevel.pengateway.utils.FileUtils;
import kr.dravevel.pengateway.utils.PGLog;

public class Setting1AppInfoFragment extends Fragment implements PackageProvider.IAppListListener{
	
	private Setting1AppInfoAdapter mAdapter_App;
	private GridView mGridView_App;
	
	private final String TAG = "[Set/App] ";
	/**
	 * File names found in the AppImage folder, kept as one list that is cleared and filled again
	 * on each read.
	 */
	private ArrayList<String> app_list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The folder is read before any view exists, so onCreateView can fill the grid at once
		// with the images already on disk.
		getAppList();
		//for update App list at first.
		new PackageProvider.GetAppThread(getActivity(), this).start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_setting_appinfo, container,false);
				
		setMainPage(view);
		
		// Must follow setMainPage, because that is where mAdapter_App is created.
		updateUI();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
				
	}

	/**************************************************
	 * 			Update UI
	 *************************************************/
	
	private void updateUI()
	{
		// Copies the names into the adapter's own list, so clearing app_list later does not empty
		// the grid until the next updateUI.
		mAdapter_App.mApps.clear();
		for (String apps : app_list) {
			mAdapter_App.mApps.add(apps);
		}
		mAdapter_App.notifyDataSetChanged();
	}
	
	private void getAppList()
	{
		if(app_list == null){
			app_list = new ArrayList<String>();
		}else
			app_list.clear();
		// Listing happens under the same lock the adapter takes to build image paths.
		synchronized (FileUtils.fileLock) {
			PGLog.d("[AppInfo] start getFolder");
			File dir = FileUtils.getFolder("AppImage", getActivity());
			for(File f : dir.listFiles()){
				PGLog.d(TAG + f.getName());
				
				app_list.add(f.getName());
			}
		}

	}
	
	
	/**************************************************
	 *  App Page
	 *************************************************/	
	private void setMainPage(View view)
	{
		
		mAdapter_App = new Setting1AppInfoAdapter(getActivity());
		mGridView_App = (GridView)view.findViewById(R.id.gridView_app);
		mGridView_App.setOnItemClickListener(mClickAppListener);
		mGridView_App.setAdapter(mAdapter_App);
	}

	
	private AdapterView.OnItemClickListener mClickAppListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view , int pos,
				long id) {
			//Start Application
			CallAppActivity(mAdapter_App.getItem(pos).toString());
		
		}
	};
	
	private void CallAppActivity(String fileName) {
		// The package name is all after the first underscore with ".png" taken off:
		// "Memo_com.example.memo.png" gives "com.example.memo"; package names may hold '_'.
		String[] info = fileName.split("_", 2);
		String packageName = info[1];
		// The ".png" suffix is stripped only when present; any other name is used as the package
		// name unchanged.
		if(packageName.endsWith(".png")){
			packageName =packageName.substring(0,packageName.length()-4);
		}
		
		// An installed app is started with its launch intent.
		if(isInstalledApp(packageName)){
			Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
			startActivity(intent);
			PGLog.d(TAG + "Start App" + packageName);
		}
		else{
			// An app that is not installed opens its store details page through ACTION_VIEW.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
			startActivity(intent);
		}
	}
	
	private boolean isInstalledApp(String packageName) {
		// Scans the full list of installed applications on every tap and compares each package
		// name.
		List<ApplicationInfo> packages = getActivity().getPackageManager().getInstalledApplications(
				PackageManager.GET_META_DATA);
		for (ApplicationInfo info : packages) {
			if (info.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
	@Override
	public void onReadAppList(final boolean complete) {
		// Called on the download thread: the grid is only touched on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On failure the grid keeps whatever it showed before.
				if(complete) {
					getAppList();
					updateUI();
				} else {
					PGLog.d("[AppInfo] read app list failed.");
				}
			}
		});
	}


}
