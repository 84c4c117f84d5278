/*
 * Supplies one grid cell per file name in the AppImage folder. Each cell is labelled with the part
 * of the name before the first underscore and shows the image decoded from that file. The owning
 * fragment fills mApps directly and then calls notifyDataSetChanged.
 */
package kr.dravevel.pengateway.UI;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.utils.FileUtils;
import kr.dravevel.pengateway.utils.PGLog;

public class Setting1AppInfoAdapter  extends BaseAdapter {

	private final String TAG ="[Set/AppInfoADT]";
	/**
	 * Filled from outside, by Setting1AppInfoFragment.updateUI; getCount and getItem read it with
	 * no copy.
	 */
	public List<String> mApps;
	LayoutInflater inflater;
	Context context;
	private List<Bitmap> mAppLauncher;
	private PackageManager pm;
	
	public Setting1AppInfoAdapter(Context context)
	{
		this.context =context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mApps = new ArrayList<String>();

	}
	@Override
	public int getCount() {
		return mApps.size();
	}

	@Override
	public Object getItem(int position) {
		return mApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View conView, ViewGroup parent) {
		View view = conView;
		
		if(view == null){
			view = inflater.inflate(R.layout.item_setting_appinfo,parent,false);
		}

		ImageView appLauncher =(ImageView) view.findViewById(R.id.imageView_appluncher);
		
		TextView app_name = (TextView) view.findViewById(R.id.textView_appname);
		String imagePath;
		String appName =  getItem(pos).toString();
		// "Memo_com.example.memo.png" is shown as "Memo"; a name with no underscore is shown
		// whole.
		app_name.setText(appName.split("_")[0]);
		// The path is built under FileUtils.fileLock, the same lock the fragment holds while it
		// lists this folder.
		synchronized (FileUtils.fileLock) {
			imagePath = FileUtils.getFolder("AppImage", context).getAbsolutePath() + "/" + appName;
		}
		// The image is decoded from disk on every getView call, for recycled views too. If
		// decoding fails, decodeFile returns null and the cell shows no image.
		Bitmap bm = BitmapFactory.decodeFile(imagePath);
		appLauncher.setImageBitmap(bm);
		PGLog.d(TAG + "MakeView");
		return view;
		
	}
}
