/*
 * Lists the registered pens with their connection status, lets the user connect or disconnect each
 * one, and opens the pen info page, the app info page or the pen registration screen. updateUI
 * rebuilds the whole list from PenProvider's registered pens and ServiceBindingHelper's connected
 * devices; it runs on every resume and whenever the fragment back stack empties. While the
 * fragment is resumed, local connection broadcasts change single rows through PenStatusCallback.
 * Opening a pen's info page also stores its mac address in the static
 * PenProvider.currentMacAddress.
 */
package kr.dravevel.pengateway.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.pengateway.utils.PGLog;
import kr.dravevel.pengateway.utils.ServiceBindingHelper;

public class Setting0Fragment extends Fragment {

	/**
	 * Prefix for every PGLog line written by this fragment.
	 */
	private final String TAG = "[Set/Main] ";
	/**
	 * Rows are looked up by mac address, not by position, both for status changes and for clicks.
	 */
	private Setting0DeviceAdapter mAdapter_pen;
	private ListView mListView_pen;
	private TextView tv_pen;
	private FragmentManager.OnBackStackChangedListener mBackStackListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_setting_main, container,false);
				
		setMainPage(view);
		
		// The list is rebuilt whenever the back stack empties, so returning from a page opened by
		// showFragment shows fresh pen data.
		// Taken off again in onDestroyView, so each view adds one.
		getFragmentManager().addOnBackStackChangedListener(mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
			
			@Override
			public void onBackStackChanged() {
				if (getFragmentManager().getBackStackEntryCount() == 0){
			    	updateUI();
			    }
			}
		});
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void setMainPage(View view)
	{
		tv_pen = (TextView) view.findViewById(R.id.setting_pen_textView);
		
		view.findViewById(R.id.setting_pen).setOnClickListener(mClickListener);
		view.findViewById(R.id.setting_app).setOnClickListener(mClickListener);
		// The adapter gets mClickPenListener, so the buttons inside each pen row report back to
		// this fragment.
		mAdapter_pen = new Setting0DeviceAdapter(getActivity(), mClickPenListener);
		
		mListView_pen = (ListView) view.findViewById(R.id.listView_pen);
		mListView_pen.setAdapter(mAdapter_pen);
	}
		
	/**************************************************
	 *  Pen Page
	 *************************************************/
	
	
	View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int resId = v.getId();
			Intent intent;
			switch (resId) {
			case R.id.setting_app:
				showFragment(new Setting1AppInfoFragment() ,"setting_appInfo");
				break;
			case R.id.setting_pen:
				intent = new Intent(getActivity(),
						Setting1PenRegisterActivity.class);
				startActivity(intent);
				break;

			default:
				break;
			}		
		}
	};
	
	/**
	 * Finds the pen by reading the mac_address TextView in the clicked button's parent view. Each
	 * button must therefore sit directly in the row layout that holds that TextView.
	 */
	private View.OnClickListener mClickPenListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int v_id = v.getId();
			TextView mac = (TextView) ((View) v.getParent()).findViewById(R.id.mac_address);
			String mac_address = mac.getText().toString();
			
			// The position is only written to the log and plays no part in the switch below.
			int pen_pos = mAdapter_pen.getPosition(mac_address);
			
			PGLog.d(TAG + " btn_pen_position" + pen_pos);
			
			switch (v_id) {
			
			case R.id.btn_pen_status:
				PGLog.d(TAG + " btn_pen_status" + mac.getText());
				setPen(mac_address);
				break;
			case R.id.btn_pen_info:
				PGLog.d(TAG + " btn_pen_info" + mac.getText());
				Fragment penInfoFragment = new Setting1PenInfoFragment();
				// The mac address also becomes the fragment tag. commit only schedules the
				// transaction, so currentMacAddress is set before the info fragment runs its
				// lifecycle.
				showFragment(penInfoFragment,mac_address);
				PenProvider.currentMacAddress = mac_address;
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Toggles one pen: connected goes to disconnected with a disconnect request, disconnected goes to
	 * connecting with a connect request; any other status, such as connecting, is left alone.
	 */
	private void setPen(String mac_address)
	{
		// The status comes from the adapter's own row, so a pen with a change still in progress is
		// not toggled a second time.
		int status = mAdapter_pen.getPenStatus(mac_address);
		switch (status) {
		
		case Setting0DeviceAdapter.PenStatus_Connected:						//Connected -> Disconnect
			// The row shows the new status at once, before the service confirms it. A later
			// broadcast can still overwrite it through PenStatusCallback.
			mAdapter_pen.changePenStatus(mac_address, Setting0DeviceAdapter.PenStatus_Disconnected);
			ServiceBindingHelper.disconnect(mac_address);
			PGLog.d(TAG + " request Disconnect " + mac_address);
			break;
		case Setting0DeviceAdapter.PenStatus_Disconnected:					//Disconnected -> Connect
			mAdapter_pen.changePenStatus(mac_address, Setting0DeviceAdapter.PenStatus_Connecting);
			ServiceBindingHelper.connect(mac_address);
			PGLog.d(TAG + " PenStatus_Connecting..." + mac_address);
			break;
		default:
			break;
		}
		// Redraws even when the status matched no case; in that case nothing changed.
		mAdapter_pen.notifyDataSetChanged();
	}
	
	/**************************************************
	 *  	Fragment move
	 *************************************************/
		
	private void showFragment(Fragment fragment ,String page) {
		FragmentManager mFragmentManager = getFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.replace(R.id.setting_frame, fragment, page);
		mFragmentTransaction.addToBackStack("setting_main");
		mFragmentTransaction.commit();
	}
	
	/**************************************************
	 *  	lifecycle
	 *************************************************/
	@Override
	public void onResume() {
		super.onResume();

		// The list is rebuilt before the receiver is registered, so broadcasts only ever change
		// rows of a fresh list.
		updateUI();
		registerBroadcastReceiver();
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Registered on every onResume, so removed on every pause: the local broadcast manager
		// would deliver once per registration.
		unregisterBroadcastReceiver();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Repeats the removal done in onPause for the case where the fragment is destroyed.
		unregisterBroadcastReceiver();
	}


	/**************************************************
	 * 			Update UI
	 *************************************************/
	
	 private void updateUI()
	 {
		 PGLog.d(TAG +" UI update ");
		 
		 // The label is reset to the add-pen string on every rebuild.
		 if(tv_pen != null)
			 tv_pen.setText(getResources().getString(R.string.set_add_pen));

			 
		 // The list is rebuilt from scratch: registered pens are added first, then connected ones
		 // are marked connected, so a connected pen that is not registered gets no row from
		 // this loop.
		 mAdapter_pen.clear();


		 ArrayList<String> pen_list = getDeviceList();
		 for(String mac_address : pen_list){

			 PGLog.d(TAG +"0 UI update " + mac_address);
			 mAdapter_pen.add(mac_address);

		 }
		 
		 String[] connected_list = getConnectedDevice();
		 // Marks rows connected only after every registered row exists, because changePenStatus
		 // works on rows that are already there.
		 for(String con_mac_address : connected_list){
			 mAdapter_pen.changePenStatus(con_mac_address, Setting0DeviceAdapter.PenStatus_Connected);
		 }
	}
	
	
	/**************************************************
	 * 			Broadcast Receiver
	 *************************************************/
	 
	private BroadcastReceiver mPenReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equals("kr.dravevel.pengateway.broadcast.action.connection")){
				// A missing status extra gives -1, which matches no branch below, so that row
				// stays as it is.
				int status = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.status", -1);
				PGLog.d("[PenProvider] BoradcastReceiver, pen connection. status="+status);					
				String mac_address = intent.getStringExtra("kr.dravevel.pengateway.broadcast.extra.mac_address");
				// map the connection state to the adapter's pen status
				if(status == 5){
					PenStatusCallback(mac_address, Setting0DeviceAdapter.PenStatus_Connected);	
				}else if(status == 3){
					PenStatusCallback(mac_address, Setting0DeviceAdapter.PenStatus_Disconnected);													
				}else if(status == 1){
					PenStatusCallback(mac_address, Setting0DeviceAdapter.PenStatus_Connecting);
				}else if(status == 4){
					PenStatusCallback(mac_address, Setting0DeviceAdapter.PenStatus_Disconnected);
				}
			}
		}
	}; 

	
	 private void registerBroadcastReceiver()
	 {
		 IntentFilter filter = new IntentFilter();
			
			filter.addAction("kr.dravevel.pengateway.broadcast.action.connection");
	        
			// Only broadcasts sent within this app through LocalBroadcastManager reach
			// mPenReceiver, and only those with the connection action.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPenReceiver,  filter);
	 }
	 
	 private void unregisterBroadcastReceiver(){

			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPenReceiver);

	 }
	 
	 /**
	  * Public entry point that sets one pen's status and redraws the list; the broadcast receiver
	  * reaches rows only through this method.
	  */
	 public void PenStatusCallback(String macAddress, int status)
	 {
		 mAdapter_pen.changePenStatus(macAddress, status);
		 mAdapter_pen.notifyDataSetChanged();
	 }
	 

		/**
		 * Registered pens define which rows exist.
		 */
		private ArrayList<String> getDeviceList()
		{
			return PenProvider.getRegisteredPen();
		}
		/**
		 * Connected devices only change the status of rows that already exist.
		 */
		private String[] getConnectedDevice()
		{
			return ServiceBindingHelper.getConnectedDeviceList();
		}


}
