/*
 * Shows the note list a pen keeps offline and reads the note that is tapped. While the fragment is
 * resumed, a local broadcast receiver listens for the note list and the transfer progress of the
 * pen in PenProvider.currentMacAddress. onResume registers the receiver and then asks the service
 * for the list, and onPause drops it. Tapping an entry sends its three ids through
 * ServiceBindingHelper. Progress broadcasts drive the bar and the percent label, and when a
 * transfer ends the list is asked for again, so it is refilled from the pen.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.pengateway.utils.PGLog;
import kr.dravevel.pengateway.utils.ServiceBindingHelper;

/**
 * Lists the notes that the pen holds offline ("section_owner_note") and reads the one that is tapped.
 */
public class Setting3OfflineDataReadFragment extends Fragment implements AdapterView.OnItemClickListener {

	private final String TAG = "[Set/Offline]";

	ListView mListView;
	private ArrayAdapter<String> mAdapter;
	private TextView mNoData;
	private ProgressBar mProgress;
	private TextView mPercent;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String mac = intent.getStringExtra("kr.dravevel.pengateway.broadcast.extra.mac_address");

			// Broadcasts for any other pen are dropped, and so is one with no MAC extra, since
			// equals(null) is false; currentMacAddress itself must not be null here.
			if (!PenProvider.currentMacAddress.equals(mac))
				return;

			if ("kr.dravevel.pengateway.broadcast.action.offline_data_note_list".equals(action)) {
				setNotes(intent.getStringArrayExtra("kr.dravevel.pengateway.broadcast.extra.status"));
			} else if ("kr.dravevel.pengateway.broadcast.action.offline_data".equals(action)) {
				// A broadcast without a status is read as 52, which takes the end branch below and
				// refreshes the list.
				int status = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.status", 52);
				PGLog.i(TAG + " offline data " + status);
				if (status == 50) {
					int total = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.arg1", 0);
					int received = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.arg2", 0);
					showProgress(true);
					mProgress.setMax(total);
					mProgress.setProgress(received);
					// Integer percent with a zero guard: a total of 500 and 125 received give
					// 12500 / 500 = 25, shown as "25%"; a total of 0 shows "0%" instead of
					// dividing by zero.
					mPercent.setText((total > 0 ? received * 100 / total : 0) + "%");
				} else if (status == 51 || status == 52) {
					// the transfer ended: the list is read again
					showProgress(false);
					ServiceBindingHelper.reqOfflineNoteList(PenProvider.currentMacAddress);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_offline_read, container, false);

		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_checklist, R.id.set_selectable_textView);
		mListView = (ListView) v.findViewById(R.id.off_data_to_request);
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);

		mNoData = (TextView) v.findViewById(R.id.off_no_data);
		mProgress = (ProgressBar) v.findViewById(R.id.offline_progress);
		mPercent = (TextView) v.findViewById(R.id.offline_pst);
		showProgress(false);
		// The list starts empty, so the no-data label shows until the pen's list arrives.
		setNotes(new String[0]);
		return v;
	}

	private void setNotes(String[] notes) {
		mAdapter.clear();
		for (String note : notes) {
			mAdapter.add(note);
		}
		// A checked position left from the old list would mark an unrelated note in the new one.
		mListView.clearChoices();
		mNoData.setVisibility(notes.length == 0 ? View.VISIBLE : View.GONE);
	}

	private void showProgress(boolean shown) {
		mProgress.setVisibility(shown ? View.VISIBLE : View.GONE);
		mPercent.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// "section_owner_note"
		String[] ids = mAdapter.getItem(position).split("_");
		// The entry "3_27_604" splits into section 3, owner 27 and note 604; an entry without
		// three numeric parts throws NumberFormatException here.
		ServiceBindingHelper.reqOfflineDataWithIds(PenProvider.currentMacAddress,
				Integer.parseInt(ids[0]), Integer.parseInt(ids[1]), Integer.parseInt(ids[2]));
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("kr.dravevel.pengateway.broadcast.action.offline_data_note_list");
		filter.addAction("kr.dravevel.pengateway.broadcast.action.offline_data");
		// The receiver is registered before the request so the reply is not missed; broadcasts
		// sent while the fragment is paused are lost, and the next onResume asks again.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
		ServiceBindingHelper.reqOfflineNoteList(PenProvider.currentMacAddress);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}
}
