/*
 * Shows the connected pen's firmware version, compares it with the latest server version,
 * downloads new firmware through the system DownloadManager and then asks the pen service to
 * install it, showing progress for both stages. fetchData runs whenever the page is resumed or
 * shown. It may start a version check, which is limited by a stored check time and whose result is
 * applied through checkFirmVer. It also registers the broadcast receiver and sets the button
 * state. A tap starts the download, and a one-second poll then yields messages handled in
 * weakUIHandleMessage. Download and upgrade state lives in isDownloading, isCancelable and the
 * download id stored in PenProvider, where -1 means none.
 */
package kr.dravevel.pengateway.UI;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.regex.Pattern;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.ctrl.DownloadFirmThread;
import kr.dravevel.pengateway.ctrl.FirmUpgradeCheckAsyncTask;
import kr.dravevel.pengateway.ctrl.WeakUIHandler;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.pengateway.utils.Constants;
import kr.dravevel.pengateway.utils.FileUtils;
import kr.dravevel.pengateway.utils.PGLog;
import kr.dravevel.pengateway.utils.ServiceBindingHelper;

/**
 * Button taps arrive through onClick, and messages from the weak handler arrive through
 * weakUIHandleMessage.
 */
public class Setting3FirmUpgradeFragment extends Fragment implements Constants, View.OnClickListener, WeakUIHandler.WeakUIHandlerListener {

	private final String TAG = "[Set/FirmUpgrade]";
	/**
	 * Last pen version read by setFirmVer; the value "1.00" makes isCancelable false.
	 */
	private String penVersion;
	/**
	 * Firmware file name from PenProvider, appended both to the server download path and to
	 * firmDir for the local copy.
	 */
	private String location;
	/**
	 * Expected firmware size in bytes; while it is zero the download percent stays 0.
	 */
	private int firmSize;
	private Button btn;
	/**
	 * Decides whether a tap starts a download or offers to stop one; it is set by the tap and
	 * cleared by a failure, a stop or initDownload.
	 */
	private boolean isDownloading = false;
	private boolean isCancelable = false; // Stopping an upgrade is not offered for pen firmware 1.00
	private TextView ver_pen;
	private TextView ver_new;
	private TextView down_mb;
	private TextView down_pst;
	private ProgressBar progress;
	private DownloadManager downloadManager;
	private DownloadManager.Request request;
	/**
	 * Folder under external storage where the firmware is downloaded and later deleted.
	 */
	private final String firmDir = Environment.getExternalStorageDirectory() + "/dravevel/firmware";

	/**
	 * Passed to the download thread and used to run the one-second poll; its messages reach
	 * weakUIHandleMessage.
	 */
	private WeakUIHandler<Setting3FirmUpgradeFragment> mWeakHandler = new WeakUIHandler<Setting3FirmUpgradeFragment>(this);
	/**
	 * Reposts itself every 1000 ms until onPause removes it.
	 */
	private Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			mThread.updateDownloadStatus();
			mWeakHandler.postDelayed(this, 1000);
		}
	};
	private DownloadFirmThread mThread = null;
	private FirmUpgradeCheckAsyncTask mCheckAsyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		mThread = new DownloadFirmThread(getActivity(), mWeakHandler, downloadManager);
		// setDaemon must come before start, because Thread rejects it once the thread is alive.
		mThread.setDaemon(true);
		mThread.start();
		// This first task exists so fetchData can read its status; each real check builds a new
		// task in mRunnable.
		mCheckAsyncTask = new FirmUpgradeCheckAsyncTask(getActivity(), mFWCheckListener);
		// The no-argument Handler binds to the thread running onCreate, so check starts and their
		// results run there.
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_firm_upgrade, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		ver_pen = (TextView) view.findViewById(R.id.firm_ver_now);
		ver_new = (TextView) view.findViewById(R.id.firm_ver_new);
		
		down_mb = (TextView) view.findViewById(R.id.firm_mb);
		down_pst = (TextView) view.findViewById(R.id.firm_pst);

		progress = (ProgressBar) view.findViewById(R.id.firm_progress);

		btn = (Button) view.findViewById(R.id.btn_firm);
		btn.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getUserVisibleHint()) {
			fetchData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops polling and any pending check start while paused; fetchData restarts polling if a
		// download id is still stored.
		mWeakHandler.removeCallbacks(mUpdateRunnable);
		mHandler.removeCallbacks(mRunnable);
		// Stop listening for upgrade broadcasts, whether or not the page is shown
		unregisterUpgradeReceiver();
		if (getUserVisibleHint()) {
			showProgress(false);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && isResumed()) {
			// visible to user; before the page is resumed, onResume fetches the data
			fetchData();
		}
	}

	/**
	 * Makes sure the download thread exists, may start a version check, re-registers the receiver,
	 * refreshes the version and button if the pen is connected, and resumes polling for a stored
	 * download.
	 */
	private void fetchData() {
		if (mThread == null) {
			downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
			mThread = new DownloadFirmThread(getActivity(), mWeakHandler, downloadManager);
			mThread.setDaemon(true);
			mThread.start();
		}

		if (mCheckAsyncTask.getStatus() != AsyncTask.Status.RUNNING) { // Checking the latest firmware information asynchronously.
			mHandler.removeCallbacks(mRunnable);
			long latestTime = PenProvider.getFWCheckTime();
			Calendar caln = Calendar.getInstance();
			caln.getTime();
			long nowTime = caln.getTimeInMillis();
			long diff = nowTime - latestTime;
			// Example: a check stored 10 minutes ago gives a diff of 600,000 ms, which is under
			// 1,800,000, so no check runs. A stored time of 0 gives a diff equal to now and a
			// check runs, and a stored time later than now also runs one.
			if (diff <= 0 || diff >= FW_CHECK_INTERVAL_MIN) {
				mHandler.post(mRunnable);
			}
		}

		// Listen for upgrade and connection broadcasts
		registerUpgradeReceiver();

		if(ServiceBindingHelper.isDeviceConnected(PenProvider.currentMacAddress)){
			setFirmVer();
		}
		
		if (PenProvider.getDownloadID_FW() != -1) { // Downloading in progress
			mWeakHandler.post(mUpdateRunnable);
		}
	}

	/**
	 * Reads the pen version, sets cancelability, shows the version and then rebuilds the button
	 * state; an empty version leaves the labels and button unchanged.
	 */
	private void setFirmVer() {
		penVersion = PenProvider.getPenFWVersion();

		if (penVersion.equals("1.00")) {
			// Stopping is not offered for pen firmware 1.00.
			isCancelable = false;
		} else {
			isCancelable = true;
		}

		if (!TextUtils.isEmpty(penVersion)) {
			PGLog.i("[SettingFirmUpgradeFragment] Pen Firmware version: " + penVersion);
			ver_pen.setText(getResources().getString(R.string.fu_pen_ver) + penVersion);
			checkFirmVer();
		}

	}

	/**
	 * Sets the button to one of three states: upgrade available (enabled, start or stop), server
	 * version unknown, or already current (both disabled).
	 */
	private void checkFirmVer() {
		String latestVer = PenProvider.getServerFWVersion();
		showProgress(false);
		if (isUpgrade()) {
			// new version is avaliable
			getDownloadInfo();
			ver_new.setText(getResources().getString(R.string.fu_new_ver) + latestVer);
			btn.setEnabled(true);
			
			if (isDownloading && isCancelable) { // Already downloading
				btn.setText(getResources().getString(R.string.fu_stop));
			} else {
				// Otherwise any earlier file and stored download id are cleared, so the next tap
				// starts a fresh download.
				initDownload();
				btn.setText(getResources().getString(R.string.fu_update_now));
			}
		} else {
			// "0000" is the server version treated as unknown here, so the button asks for an
			// internet connection and stays disabled.
			if (latestVer.equals("0000")) {
				ver_new.setText(getResources().getString(R.string.fu_ver_unknown));
				btn.setText(getResources().getString(R.string.fu_check_internet));
				btn.setEnabled(false);
			} else {

				ver_new.setText(getResources().getString(R.string.fu_new_ver) + latestVer);
				btn.setText(getResources().getString(R.string.fu_no_update));
				btn.setEnabled(false);
			}
		}
	}

	/**
	 * Check if the server firmware is newer than the pen's current version.
	 * @return true if an upgrade is available
	 */
	private boolean isUpgrade() {
		// penVer stays null when no pen address is set, which makes the method return false.
		String penVer = null;
		if (!TextUtils.isEmpty(PenProvider.currentMacAddress)) {
			penVer = PenProvider.getPenFWVersion();
		}
		String latestVer = PenProvider.getServerFWVersion();

		if (TextUtils.isEmpty(latestVer) || TextUtils.isEmpty(penVer)) {
			return false;
		} else {
			if (latestVer.equals("0000")) {
				return false;
			}

			if (isUpgrade(penVer, latestVer)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * An upgrade exists only when the padded current version sorts strictly before the padded new
	 * one; equal versions give false.
	 */
	private boolean isUpgrade(String vCur, String vNew) {
		vCur = normalisedVersion(vCur);
		vNew = normalisedVersion(vNew);
		int cmp = vCur.compareTo(vNew);
		boolean upgrade = (cmp < 0) ? true : false;
		return upgrade;
	}

	private String normalisedVersion(String version) {
		return normalisedVersion(version, ".", 4);
	}

	/**
	 * Each part split on the literal separator is left-padded with spaces to maxWidth, so string
	 * order follows numeric order part by part. For example, "1.9" becomes "   1   9" and "1.10"
	 * becomes "   1  10", and because a space sorts before '1', 1.9 comes out lower.
	 * Pattern.LITERAL keeps "." from matching any character.
	 */
	private String normalisedVersion(String version, String sep, int maxWidth) {
		String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			sb.append(String.format("%" + maxWidth + 's', s));
		}
		return sb.toString();
	}

	private void getDownloadInfo() {
		location = PenProvider.getFWLocation();
		firmSize = PenProvider.getFWSize();
	}

	/**
	 * Deletes the local firmware file, clears the stored download id to -1 and clears
	 * isDownloading.
	 */
	private void initDownload() {
		FileUtils.deleteFile(firmDir + "/" + location); 
		PenProvider.setDownloadID_FW(-1);
		isDownloading = false;
	}

	@Override
	public void onClick(View v) {
		// On a pen that can't cancel, a tap during a download does nothing.
		if (isDownloading) {
			if (isCancelable) {
				showStopDialog();
			}
		} else {
			doUpgrade();
			// Downloading from here on, so a second tap offers to stop rather than download again.
			isDownloading = true;
			// Arms the finish dialog shown when the pen later disconnects.
			isFinishDialogShow = true;
			if (isCancelable) {
				btn.setText(getResources().getString(R.string.fu_stop));
			}
		}
	}

	private void doUpgrade() { 
		// The server base comes from a system property with a built-in fallback, followed by
		// "/resource/fw" and the file name.
		Uri address = Uri.parse(System.getProperty("pengateway.fw_server", "http://fw-server.example") + "/resource/fw" + location);
		Uri path = Uri.parse("file://" + firmDir + location);
		File directory = new File(firmDir + "/files/");
		if (!directory.exists()) {
			directory.mkdirs();
		}

		request = new DownloadManager.Request(address);
		request.setTitle("Firmware file");
		request.setDescription("NeoNote");
		request.setDestinationUri(path);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

		mWeakHandler.post(mUpdateRunnable);
		// The id returned by enqueue is stored in PenProvider, where fetchData finds it when the
		// page returns.
		PenProvider.setDownloadID_FW(downloadManager.enqueue(request));
	}

	@Override
	public void weakUIHandleMessage(Message msg) {
		// Only messages with what 1313 are handled; their obj is a DownloadStatus.
		if (msg.what == 1313) { // Firmware download progress
			DownloadFirmThread.DownloadStatus status = (DownloadFirmThread.DownloadStatus) msg.obj;
			if (status.downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {

				// The download id is cleared before the pen upgrade starts, so a later fetchData
				// doesn't resume polling for it.
				PenProvider.setDownloadID_FW(-1);
				progress.setIndeterminate(true);
				transfer();

			} else if (status.downloadStatus == DownloadManager.STATUS_FAILED) {

				initDownload();
				setFirmVer();

			} else {
				int current = status.downloaded_bytes;
				// The size is unknown until the server's firmware information is read.
				int percent = firmSize > 0 ? (current * 100) / firmSize : 0;
				showProgress(true);
				if (percent > 0 && percent < 100) {
					progress.setProgress(percent);
					down_mb.setText(status.downloaded_bytes + "/" + firmSize);
					down_pst.setText(percent + "%");
				}

			}
		}
	}

	/**
	 * Passes the downloaded file path, the server version and the pen address to the service;
	 * pen-side progress then arrives as broadcasts.
	 */
	private void transfer() {

		ServiceBindingHelper.reqFWUpgrade(firmDir + location, PenProvider.getServerFWVersion(), PenProvider.currentMacAddress);
		isDownloading = true;
		progress.setIndeterminate(false);
		showProgress(true);
	}

	private void showProgress(boolean flag) {
		if (flag) {
			progress.setVisibility(View.VISIBLE);
			down_mb.setVisibility(View.VISIBLE);
			down_pst.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
			down_mb.setVisibility(View.GONE);
			down_pst.setVisibility(View.GONE);
		}
	}

	/*
	 * Firmware upgrade
	 */
	private BroadcastReceiver mReceiverFWUpgrade = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts about any pen other than the current one are ignored.
			String mac = intent.getStringExtra("kr.dravevel.pengateway.broadcast.extra.mac_address");
			if (!mac.equals(PenProvider.currentMacAddress))
				return;

			if ("kr.dravevel.pengateway.broadcast.action.fw_upgrade".equals(action)) { // Firmware upgrade
				// A missing status reads as 36 and is handled as a failure.
				int status = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.status", 36); // Fail by default
				switch (status) {
				case 34: // progress
					int total = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.arg1", 0);
					int current = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.arg2", 0);
					onPenUpgradeProgress(current, total);
					break;
				case 35: // success
					onPenUpgradeSuccess();
					break;
				case 36: // failed
					onPenUpgradeFailed();
					break;
				case 37: // suspending
					PGLog.i("[FirmwareFragment] Suspending Firmware Upgrade.");
					break;
				default:
					// Any other status throws a RuntimeException out of onReceive.
					throw new RuntimeException("Unknown PEN FW UPGRADE STATUS" + status);
				}
			} else if ("kr.dravevel.pengateway.broadcast.action.connection".equals(action)) { // Pen connection
				// Only status 5 counts as connected; a missing status reads as 4 and is handled as
				// disconnected.
				int status = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.status", 4);
				boolean isConnected = status == 5;
				setPenConnectionStatus(isConnected);
			}
		}
	};

	private void registerUpgradeReceiver() {
		IntentFilter filter = new IntentFilter("kr.dravevel.pengateway.broadcast.action.fw_upgrade");
		filter.addAction("kr.dravevel.pengateway.broadcast.action.connection");
		// A page shown again while resumed fetches again: one registration at a time.
		unregisterUpgradeReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiverFWUpgrade, filter);
	}

	private void unregisterUpgradeReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiverFWUpgrade);
	}

	/**
	 * After initDownload clears the file and flags, resetting the check time to 0 makes the next
	 * fetchData's diff equal the whole current time, so a new version check runs.
	 */
	private void onPenUpgradeSuccess() {
		PGLog.i("[Firmware Fragment] Firmware Upgrade success. dlelte file: " + firmDir + location);
		initDownload(); //Delete dir and flags
		PenProvider.setFWCheckTime(0);
	}

	/**
	 * Resets the download state and rebuilds the button through setFirmVer, so the user can try
	 * again.
	 */
	private void onPenUpgradeFailed() {
		PGLog.i("[Firmware Fragment] Firmware Upgrade failed");
		isDownloading = false;
		initDownload();
		setFirmVer();
	}

	/**
	 * isFinishDialogShow is set by the tap that starts an upgrade and cleared when the dialog
	 * appears or the user stops.
	 */
	private boolean isFinishDialogShow = false;
	/**
	 * Only the first progress broadcast for this fragment instance posts the button text change;
	 * nothing in this class sets isFirst back to true.
	 */
	private boolean isFirst = true;
	private void onPenUpgradeProgress(int current, int total) {
		PGLog.i("[Firmware Fragment] Firmware Upgrade progress");
		isDownloading = true;
		showProgress(true);
		updateProgress(current, total);
		if(isFirst) {
			//Change stop button
			mHandler.post(btnTextChangeRunnable);
			isFirst = false;
		}
	}
	
	/**
	 * Uses total as the bar maximum, unlike the download stage, which uses percent. For example,
	 * current 30 of total 120 shows "30/120" and "25%".
	 */
	private void updateProgress(int current, int total) {
		progress.setMax(total);
		progress.setProgress(current);
		down_mb.setText(current + "/" + total);
		down_pst.setText((int) ((current*100f)/total) + "%");
	}
	
	private Handler mHandler;
	private FirmUpgradeCheckAsyncTask.FWVersionCheckListener mFWCheckListener = new FirmUpgradeCheckAsyncTask.FWVersionCheckListener() {

		@Override
		public void onFinishFWVersionCheck() {
			// The result is applied through checkFirmVer on mHandler's thread.
			mHandler.post(updateUIRunnable);
		}
		
	};
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// An AsyncTask can execute only once, so each check creates a fresh task before
			// executing it.
			mCheckAsyncTask = new FirmUpgradeCheckAsyncTask(getActivity(), mFWCheckListener);
			mCheckAsyncTask.execute();
		}
	};
	private Runnable updateUIRunnable = new Runnable() {

		@Override
		public void run() {
			checkFirmVer();
		}
	};
	private Runnable btnTextChangeRunnable = new Runnable() {
		@Override
		public void run() {
			btn.setText(R.string.fu_stop);
		}
	};

	/**
	 * Clears the flag first so each armed upgrade shows the dialog at most once.
	 */
	private void showFinishDialog() {
		isFinishDialogShow = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Configure dialog.
		builder.setTitle(R.string.fu_finish_title);
		builder.setMessage(R.string.fu_finish_message).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

			}
		});

		// Create and display dialog.
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	/**
	 * Acts only on a disconnect while the back stack has entries: it shows the finish dialog if
	 * armed, then pops the back stack. A connect does nothing.
	 */
	private void setPenConnectionStatus(boolean isConnected) {
		if (!isConnected) {

			//Disconnected
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				if (isFinishDialogShow) {
					showFinishDialog();
				}
				getFragmentManager().popBackStack();
			}
		}
	}

	private void showStopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Configure dialog.
		builder.setMessage(getResources().getString(R.string.d_firm_upgrade_cancel_message)).setCancelable(true)
			.setPositiveButton(getResources().getString(R.string.stop), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancel!
					btn.setText(getResources().getString(R.string.fu_update_now));
					// Asks the service to suspend the pen upgrade; setFirmVer then rebuilds the
					// button from the current versions.
					ServiceBindingHelper.reqSuspendFWUpgrade(PenProvider.currentMacAddress);
					isDownloading = false;
					isFinishDialogShow = false;
					setFirmVer();
					dialog.cancel();
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/** Time interval to check firmware update information. */
	private static final long FW_CHECK_INTERVAL_MIN = 30 * 60 * 1000; // 30 minutes
}
