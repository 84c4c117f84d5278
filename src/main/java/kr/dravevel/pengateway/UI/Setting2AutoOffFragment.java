/*
 * Lets the user pick the current pen's auto power-off time from a four-row single-choice list and
 * sends the choice to the pen through ServiceBindingHelper. onCreate saves the value stored in
 * PenProvider as mPreTime, init checks the matching row, and each tap maps its row to minutes and
 * sends a request. The local receiver, registered only between onResume and onPause, handles
 * results for the current MAC address. On success it refreshes mPreTime and asks for the pen
 * status; on failure it checks the row of mPreTime again.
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

public class Setting2AutoOffFragment extends Fragment implements AdapterView.OnItemClickListener {

	private final String TAG = "[Set/AutoOff]";

	ListView mListView;
	/**
	 * The time in minutes last known to be applied. It is used to undo the list check when a
	 * change fails.
	 */
	private int mPreTime;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String mac = intent.getStringExtra("kr.dravevel.pengateway.broadcast.extra.mac_address");

			// Results for a pen other than the one being configured are ignored.
			if (!mac.equals(PenProvider.currentMacAddress))
				return;

			if ("kr.dravevel.pengateway.broadcast.action.auto_shutdown_time_result".equals(action)) {
				PGLog.i("[AutoOff Receiver]");

				boolean status = intent.getBooleanExtra("kr.dravevel.pengateway.broadcast.extra.status", false);
				if (status) {
					// success
					mPreTime = PenProvider.getAutoPowerOff();
					ServiceBindingHelper.reqPenStatus(PenProvider.currentMacAddress);
				} else {
					// failure
					// 바뀌었던 설정값을 다시 되돌린다.
					setItem(mPreTime);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 이전 기록 받아두기
		mPreTime = PenProvider.getAutoPowerOff();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.view_setting_auto_off, container, false);
		init(v);
		return v;
	}

	private void init(View v) {
		String[] items = getResources().getStringArray(R.array.set_pen_auto_off_array);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_checklist, R.id.set_selectable_textView, items);
		mListView = (ListView) v.findViewById(R.id.autooff_list);

		mListView.setAdapter(adapter);
		// Single choice mode makes each setItemChecked call in setItem uncheck the previously
		// checked row.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// This needs mListView assigned first. For an unknown stored value, setItem also sends a
		// request.
		setItem(mPreTime);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 목록 위치를 자동 종료 시간(분 단위)으로 변환한다.

		switch (position) {
		case 0:
			setTime(10);
			break;

		case 1:
			setTime(20);
			break;

		case 2:
			setTime(40);
			break;

		case 3:
			setTime(60);
			break;

		default:
			throw new RuntimeException("Unknown Auto Power off Time: " + position);
		}
	}

	private void setTime(int time) {
		// The minutes are narrowed to short. The list stays as tapped until the result broadcast
		// confirms or rejects the change.
		ServiceBindingHelper.reqSetupPenAutoShutdownTime(PenProvider.currentMacAddress, (short) time);
	}

	private void setItem(int time) {
		// 알 수 없는 값은 20분과 동일하게 처리한다.

		switch (time) {
		case 10:
			mListView.setItemChecked(0, true);
			break;

		case 20:
			mListView.setItemChecked(1, true);
			break;

		case 40:
			mListView.setItemChecked(2, true);
			break;

		case 60:
			mListView.setItemChecked(3, true);
			break;

		// Example: a stored 30 checks the 20-minute row and sends 20 to the pen. When reached from
		// a failure result, this sends another request.
		default:
			// 20분으로 설정한다.
			mListView.setItemChecked(1, true);
			setTime(20);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("kr.dravevel.pengateway.broadcast.action.auto_shutdown_time_result");
		// Removed again in onPause, so results that arrive while the fragment is paused are not
		// seen.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}

}
