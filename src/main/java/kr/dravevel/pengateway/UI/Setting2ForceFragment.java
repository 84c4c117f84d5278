/*
 * Lets the user pick the current pen's sensitivity level, 0 to 4, from a single-choice list whose
 * rows run from level 4 at the top to level 0 at the bottom. onCreate saves the stored level, init
 * checks row 4 minus that level, and a tap sends level 4 minus its row through
 * ServiceBindingHelper. A local receiver, active between onResume and onPause, takes the result
 * for the current MAC address. Success refreshes the saved level and asks for the pen status;
 * failure checks the saved level's row again.
 */
package kr.dravevel.pengateway.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.pengateway.utils.PGLog;
import kr.dravevel.pengateway.utils.ServiceBindingHelper;

public class Setting2ForceFragment extends Fragment implements AdapterView.OnItemClickListener{
	
	private final String TAG = "[Set/Force]";
	
	ListView mListView;
	/**
	 * The level last known to be applied. Its row is 4 minus the level, so level 3 sits in row 1.
	 */
	private int mPreLevel;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String mac = intent.getStringExtra("kr.dravevel.pengateway.broadcast.extra.mac_address");

			// Only results for the pen being configured are handled.
			if (!mac.equals(PenProvider.currentMacAddress))
				return;

			if ("kr.dravevel.pengateway.broadcast.action.sensitivity_result".equals(action)) {
				PGLog.i("[Sensitivity Receiver]");

				boolean status = intent.getBooleanExtra("kr.dravevel.pengateway.broadcast.extra.status", false);
				if (status) {
					// success

					mPreLevel = PenProvider.getForce();
					ServiceBindingHelper.reqPenStatus(PenProvider.currentMacAddress);
				} else {
					// failure
					// 바뀌었던 설정값을 다시 되돌린다.
					mListView.setItemChecked(4 - mPreLevel, true);
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 이전 기록 받아두기
		mPreLevel = PenProvider.getForce();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.view_setting_force, container, false);
		init(v);
		return v;
	}
	
	private void init(View v) {
		String[] items = getResources().getStringArray(R.array.set_force_array);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_checklist, R.id.set_selectable_textView, items);
		mListView = (ListView) v.findViewById(R.id.force_list);
		
		mListView.setAdapter(adapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Example: a stored level 1 checks row 3. Levels 0 to 4 map to rows 4 to 0.
		mListView.setItemChecked(4  - mPreLevel, true);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 목록 위치는 감도 레벨의 역순이다.

		switch (position) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			setLevel(4 - position);
			break;

		default:
			throw new RuntimeException("Unknown Pen Sensitivity Level: " + position);
		}
	}
	
	private void setLevel(int level) {
		// The list stays as tapped until the sensitivity result broadcast confirms or rejects the
		// change.
		ServiceBindingHelper.reqSetupPenSensitivity(PenProvider.currentMacAddress, (short) level);
	}
		
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("kr.dravevel.pengateway.broadcast.action.sensitivity_result");
		// Paired with the unregister in onPause, so results that arrive while the fragment is
		// paused are missed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
				filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mReceiver);
	}
}
