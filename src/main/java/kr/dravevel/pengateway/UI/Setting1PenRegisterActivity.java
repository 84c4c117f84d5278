/*
 * Lets the user pick pens to register. On create, the list holds bonded devices that pass
 * isNeoPenDevice and are not yet registered. The search button or menu item starts Bluetooth
 * discovery, whose receiver adds each new matching address once, using mFoundDevices to skip
 * repeats. Row check boxes keep checkedDevices in step, and the register button adds each checked
 * address through PenProvider and closes. The discovery receiver is registered for each search and
 * removed when discovery finishes, or in onStop when the activity is finishing.
 */
package kr.dravevel.pengateway.UI;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.pengateway.utils.PGLog;

/**
 * 펜 추가 클래스
 *
 */
public class Setting1PenRegisterActivity extends FragmentActivity
{

	private final String TAG = "[Set/PenRegister]";

	private ListView mListView = null;

	private Setting1PenRegisterAdapter mAdapter;

	private Button btn_Registration, btn_Search;
	
	/**
	 * Addresses whose check box is on, in the order they were checked; emptied on every new
	 * search.
	 */
	private ArrayList<String> checkedDevices;

	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btn_search:
					discoveryDevices();
					break;
				case R.id.btn_Register:
				    // 체크된 펜들 등록
					if(!checkedDevices.isEmpty()) {
						for(String macAddr: checkedDevices) {
							addDevice(macAddr);
						}
					}
					// The screen closes whether or not anything was checked, and no result is set
					// on this path.
					finish();
					break;
			}
		}
	};

	private ProgressDialog mSpinnerDialog;

	/**
	 * Tracks the discovery receiver so onStop does not unregister it again after
	 * ACTION_DISCOVERY_FINISHED already has.
	 */
	private boolean mIsReceiverRegistered = false;
	/**
	 * Addresses already listed in the current list, used to drop repeated ACTION_FOUND reports for
	 * the same device.
	 */
	private ArrayList<String> mFoundDevices;

	private View.OnClickListener mOnClickRegisterListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The row is found from the parent of the clicked view, and its address from the
			// adapter at that position. A checked box adds the address and an unchecked one
			// removes it.
			View v0 = (View) v.getParent();
			int position = mListView.getPositionForView(v0);

			String macAddress = (String) mListView.getAdapter().getItem(position);

			CheckBox cb = (CheckBox) v.findViewById(R.id.chbox);
			if (cb.isChecked() == true)
			{
				checkedDevices.add(macAddress);
			}
			else
			{
				int index = checkedDevices.indexOf(macAddress);
				checkedDevices.remove(index);
			}

			PGLog.d("check?" + cb.isChecked());
			PGLog.d(macAddress);
		}
	};

	private AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
		{
			PGLog.d("mOnListItemClickListener");
			mAdapter.setSelection(position, v);
		}
	};

	// BroadReceiver 함수
	private BroadcastReceiver mReceiverDiscovery = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // RSSI defaults to Short.MIN_VALUE when absent and is only logged.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

				PGLog.i("DeviceInfo:  " + device.getName() + "/" + device.getAddress() + "/" + rssi);

				onFoundDevice(device);
			}
			// When discovery starts
			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
			{
				PGLog.d("Broadcast Pen Discovery started");
				showSpinnerDlg(true, getString(R.string.wait_for_discovery_pen));
			}
			// When discovery is finished
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				PGLog.d("Broadcast Pen Discovery finished");
				// The receiver removes itself when discovery ends and clears the flag, so the next
				// search registers it afresh.
				unregisterReceiver(mReceiverDiscovery);
				mIsReceiverRegistered = false;
				showSpinnerDlg(false);
			}
			else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action))
			{
				PGLog.d("Broadcast Bluetooth connection state changed: ");
			}

		}

	};

	public Setting1PenRegisterActivity()
	{}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_register);// main

		initActionBar();
		initSpinner();

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(mOnListItemClickListener);
		mListView.setDivider(null);

		initDeviceList();

		checkedDevices = new ArrayList<String>();
		
		btn_Registration = (Button) findViewById(R.id.btn_Register);
		btn_Registration.setOnClickListener(mClickListener);

		btn_Search = (Button) findViewById(R.id.btn_search);
		btn_Search.setOnClickListener(mClickListener);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_manual_pen_register, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.listview_regi)
		{
			discoveryDevices();
			return true;
		}
		else if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// This runs only when finishing; a stop for any other reason leaves discovery and its
		// receiver running.
		if (mIsReceiverRegistered && isFinishing())
		{
			// A discovery still running when the screen goes is stopped with its receiver.
			unregisterReceiver(mReceiverDiscovery);
			cancelDiscoveryDevices();
			mIsReceiverRegistered = false;
		}
	}

	private void initActionBar()
	{
		ActionBar ab = getActionBar();
		// Hides the framework action bar; the options menu is still inflated in
		// onCreateOptionsMenu.
		ab.hide();

	}

	private void initDeviceList()
	{
		// Each call builds a fresh adapter and found list, so results from any earlier search are
		// discarded.
		mFoundDevices = new ArrayList<>();
		mAdapter = new Setting1PenRegisterAdapter(this, mOnClickRegisterListener);

	    BluetoothAdapter mAdapt = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> devices = mAdapt.getBondedDevices();
		for (BluetoothDevice device : devices) {
			// Bonded devices that are not pens, or are already registered, are left out; those listed
			// count as found, so a discovery does not list them again.
			if(isNeoPenDevice(device) && !isRegistered(device.getAddress())) {
				mAdapter.add(device.getAddress());
				mFoundDevices.add(device.getAddress());
			}
		}
		mListView.setAdapter(mAdapter);

	}

	private void initSpinner()
	{
		mSpinnerDialog = new ProgressDialog(this);
		// The dialog is not cancelable, so the spinner stays up until showSpinnerDlg(false) runs.
		mSpinnerDialog.setCancelable(false);
		mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	private void showSpinnerDlg(boolean show)
	{
		showSpinnerDlg(show, getString(R.string.plz_wait));
	}

	private void showSpinnerDlg(boolean show, String msg)
	{
		if (show)
		{
			mSpinnerDialog.setMessage(msg);
			mSpinnerDialog.show();
		}
		else
		{
			mSpinnerDialog.dismiss();
		}
	}

	/**
	 * 스마트폰 근처에 connection 가능한 Bluetooth 기기 Discovery
	 */
	private void discoveryDevices()
	{
		// When a search is already in progress, nothing is reset and no second receiver is
		// registered.
		if (!BluetoothAdapter.getDefaultAdapter().isDiscovering())
		{
			// The adapter is replaced here, so rows checked before a new search are unchecked and
			// their addresses are dropped as well.
			initDeviceList();
			checkedDevices.clear();
			// 기기 발견, 연결 상태 변경, discovery 시작/종료 이벤트 수신
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

			registerReceiver(mReceiverDiscovery, filter);
			mIsReceiverRegistered = true;
			BluetoothAdapter.getDefaultAdapter().startDiscovery();
		}
	}

	/**
	 * Bluetooth Device Discovery 중단
	 */
	private void cancelDiscoveryDevices()
	{
		showSpinnerDlg(false);
		if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
		{
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}
	}

	/**
	 * 연결 시도 로그와 연결 대기 스피너 표시
	 */
	private void connectDevice(String macAddress)
	{
		PGLog.d("try to connect device: " + macAddress);
		showSpinnerDlg(true, getString(R.string.wait_for_connect_pen));
	}

	private void onConnectionSuccess()
	{
		showSpinnerDlg(false);
		// Reports RESULT_OK to the caller before closing.
		setResult(RESULT_OK);
		finish();
	}

	private void onConnectionFailed()
	{
		showSpinnerDlg(false);
	}

	private void onFoundDevice(BluetoothDevice device)
	{
		if (!isNeoPenDevice(device))
		{
			PGLog.i("IS NOT NeoPen Device: " + device.getName() + ", " + device.getAddress());
			return;
		}

		String deviceAddr = device.getAddress();
		// Empty addresses are skipped. Otherwise an address is listed only if it is neither
		// already found nor already registered.
		if (!TextUtils.isEmpty(deviceAddr))
		{
			if (mFoundDevices.contains(deviceAddr) == false && isRegistered(deviceAddr) == false)
			{
				mFoundDevices.add(deviceAddr);
				mAdapter.add(deviceAddr);
			}
		}

	}

	public static boolean isNeoPenDevice(BluetoothDevice device)
	{
		// A null device throws rather than returning false, while an empty address returns false.
		if (device == null)
		{
			throw new NullPointerException("device is null");
		}
		String addr = device.getAddress();
		if (TextUtils.isEmpty(addr))
		{
			return false;
		}

		boolean isNeoPen = false;
		// Upper-casing makes the prefix test case-insensitive: "9c:7b:d2:05:aa:bb" becomes
		// "9C:7B:D2:05:AA:BB" and matches, while "9C:7B:D2:01:AA:BB" fails the second test.
		addr = addr.toUpperCase(Locale.getDefault());
		if (addr.startsWith("9C:7B:D2") && !addr.startsWith("9C:7B:D2:01"))
		{
			isNeoPen = true;
		}
		
		return isNeoPen;
	}

	/**
	 * 등록된 펜 목록에 bluetooth device(pen)정보 추가
	 */
	private void addDevice(String address)
	{
		PenProvider.addRegisteredPen(address);
	}

	private boolean isRegistered(String address)
	{
		// When PenProvider has no registered list, every address counts as unregistered.
		if (PenProvider.getRegisteredPen() == null) return false;
		return PenProvider.getRegisteredPen().contains(address);
	}
}
