/*
 * Shows settings for the pen whose address is in PenProvider.currentMacAddress and sends the
 * user's changes to it through ServiceBindingHelper. init wires the views, starts the three
 * switches disabled and asks for the pen's status. onResume shows or hides the pen-only rows by
 * the current connection and registers a local receiver, which onPause removes. Status broadcasts
 * fill in battery, storage, the password title and the switch states, and re-enable the switches;
 * connection broadcasts show or hide the rows. Sub-screens are added over R.id.setting_frame on
 * the back stack, and deleting the pen unregisters it and pops this screen.
 */
package kr.dravevel.pengateway.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.pengateway.utils.PGLog;
import kr.dravevel.pengateway.utils.PenGateUtils;
import kr.dravevel.pengateway.utils.ServiceBindingHelper;

/**
 * 환경설정 화면 중 펜설정
 *
 */
public class Setting1PenInfoFragment extends Fragment
{
    private LinearLayout btOnList;
    private FrameLayout modelName,
	    frame_Sound, frame_hover, frame_AutoOff, frame_force,frame_AutoPower,frame_force_calibration;
    private TextView battery, storage;
    private TextView password_title;
    private FrameLayout password_menu;
    private Switch sw_AutoPower, Sound, Hover;
    /**
     * Set once a delete is confirmed, so a disconnect broadcast that arrives afterwards also pops
     * the back stack; a connected state clears it again.
     */
    private boolean popbackstack = false;


    /*
       개발자 모드를 위한 모델명 터치 카운터 (10회 초과 시 활성화)
     */
    int developerCounter = 0;
    /**
     * The count is checked before it is raised, so touches 1 to 11 only count and developer mode
     * turns on at the 12th touch, which sees 11. Each touch after that shows the toast again.
     * Returning false leaves the touch to the view's own handling.
     */
    View.OnTouchListener mTouchListener = new View.OnTouchListener() {
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
	    if (developerCounter > 10) {
		PenGateUtils.DEVELOPER_MODE = true;

		Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Developer Mode", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	    }
	    developerCounter++;
	    return false;
	}
    };

    /**
     * Each toggle sends the new state for the current pen and disables its switch. It cannot be
     * flipped again until updatePenStatusUI re-enables it from a status broadcast.
     */
    CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
				     boolean isChecked) {
	    switch (buttonView.getId()) {
		case R.id.setting_auto_Power:
		    ServiceBindingHelper.reqSetupAutoPowerOnOff(PenProvider.currentMacAddress, isChecked);
		    buttonView.setEnabled(false);
		    break;
		case R.id.setting_sound:
		    ServiceBindingHelper.reqSetupPenBeepOnOff(PenProvider.currentMacAddress, isChecked);
		    buttonView.setEnabled(false);
		    break;
		case R.id.setting_hover_mode:
		    ServiceBindingHelper.setHoverModeOnOff(PenProvider.currentMacAddress, isChecked);
		    buttonView.setEnabled(false);
		    break;
	    }
	}
    };

    View.OnClickListener mClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
		case R.id.setting_pen_delete:
		    String mAddress = PenProvider.currentMacAddress;
		    // With an empty address there is nothing to unregister, so the screen is closed
		    // without asking.
		    if (!mAddress.isEmpty()) {
			showUnregisterDialog(mAddress);
		    } else {
			getFragmentManager().popBackStack();
		    }
		    break;
		case R.id.setting_auto_poweroff:
		    // Sub-screens are added over this one in setting_frame, not replaced, and put on the
		    // back stack, so Back returns here with this fragment's views still in place.
		    FragmentTransaction transactionAu = getFragmentManager()
			    .beginTransaction();
		    transactionAu.add(R.id.setting_frame, new Setting2AutoOffFragment());
		    transactionAu.addToBackStack(null);
		    transactionAu.commit();
		    break;
		case R.id.setting_FWUpdate:
		    FragmentTransaction transactionUpgrade = getFragmentManager()
			    .beginTransaction();
		    transactionUpgrade.add(R.id.setting_frame, new Setting3FirmUpgradeFragment());
		    transactionUpgrade.addToBackStack(null);
		    transactionUpgrade.commit();
		    break;
		case R.id.setting_force:
		    FragmentTransaction transactionForce = getFragmentManager()
			    .beginTransaction();
		    transactionForce.add(R.id.setting_frame, new Setting2ForceFragment());
		    transactionForce.addToBackStack(null);
		    transactionForce.commit();
		    break;
		case R.id.setting_force_calibration:
		    // Calibration is a one-shot request with no sub-screen and no reply handled in this
		    // class.
		    ServiceBindingHelper.reqForceCalibrate(PenProvider.currentMacAddress);
		    break;
		case R.id.setting_password_menu:
		    FragmentTransaction transactionPassword = getFragmentManager()
			    .beginTransaction();
		    transactionPassword.add(R.id.setting_frame, new Setting2PasswordFragment());
		    transactionPassword.addToBackStack(null);
		    transactionPassword.commit();
		    break;
		case R.id.setting_OfflineRead:
		    FragmentTransaction transactionOffline = getFragmentManager()
			    .beginTransaction();
		    transactionOffline.add(R.id.setting_frame, new Setting3OfflineDataReadFragment());
		    transactionOffline.addToBackStack(null);
		    transactionOffline.commit();
		    break;
	    }
	}
    };

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
    }

    @Override
    public void onDetach() {
	super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			     Bundle savedInstanceState) {
	// Inflate the layout for this fragment
	View rootView = inflater.inflate(R.layout.view_setting_pen_info, container, false);

	init(rootView);

	return rootView;
    }

    /**
     * Looks up the views, attaches the shared listeners and asks the service for the pen's status.
     * The switches start disabled so they cannot send changes before the pen's real values arrive.
     */
    private void init(View rootView) {
	// 펜 삭제
	rootView.findViewById(R.id.setting_pen_delete).setOnClickListener(
		mClickListener);
	// modelName is used only as the touch target that counts toward developer mode.
	modelName = (FrameLayout) rootView.findViewById(R.id.setting_penInfo);
	password_menu = (FrameLayout) rootView.findViewById(R.id.setting_password_menu);
	password_title = (TextView) rootView.findViewById(R.id.setting_password_title);

	// 연결된 펜 정보 초기화
	btOnList = (LinearLayout) rootView
		.findViewById(R.id.setting_pen_connected);
	battery = (TextView) rootView.findViewById(R.id.setting_battery);
	storage = (TextView) rootView.findViewById(R.id.setting_storage_summary);

	// 자동 Power on/off 변경을 위해 초기화
	frame_AutoPower = (FrameLayout) rootView.findViewById(R.id.setting_auto_Power_frame);
	sw_AutoPower = (Switch) rootView.findViewById(R.id.setting_auto_Power);

	frame_AutoOff = (FrameLayout) rootView.findViewById(R.id.setting_auto_poweroff);

	// 사운드 설정을 위해 초기화
	frame_Sound = (FrameLayout) rootView.findViewById(R.id.setting_sound_frame);
	Sound = (Switch) rootView.findViewById(R.id.setting_sound);

	// 압력 설정을 위해 초기화
	frame_force = (FrameLayout) rootView.findViewById(R.id.setting_force);

	frame_force_calibration = (FrameLayout) rootView.findViewById(R.id.setting_force_calibration);
	frame_force_calibration.setOnClickListener(mClickListener);

	frame_hover = (FrameLayout) rootView.findViewById(R.id.setting_hover_mode_frame);
	Hover = (Switch) rootView.findViewById(R.id.setting_hover_mode);

	// 모델명 터치해서 개발자 모드로
	modelName.setOnTouchListener(mTouchListener);

	// 비밀번호
	password_menu.setOnClickListener(mClickListener);

	// Auto Power on/off
	sw_AutoPower.setOnCheckedChangeListener(mCheckListener);
	sw_AutoPower.setEnabled(false);

	// Sound
	Sound.setOnCheckedChangeListener(mCheckListener);
	Sound.setEnabled(false);

	Hover.setOnCheckedChangeListener(mCheckListener);
	Hover.setEnabled(false);

	// Auto Power off
	frame_AutoOff.setOnClickListener(mClickListener);

	// Firmware Update
	rootView.findViewById(R.id.setting_FWUpdate).setOnClickListener(
		mClickListener);

	// force
	frame_force.setOnClickListener(mClickListener);

	// offline read
	rootView.findViewById(R.id.setting_OfflineRead).setOnClickListener(mClickListener);

	// 펜 상태 요청
	ServiceBindingHelper.reqPenStatus(PenProvider.currentMacAddress);

	// 실패 데이터 복원 메뉴 숨김
	rootView.findViewById(R.id.setting_fail_data_resotre).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
	super.onResume();
	// The receiver is registered first and then the current connection is read directly, because a
	// broadcast sent while the screen was paused never reached it.
	registerBroadcastReceiver();
	boolean isConnected = ServiceBindingHelper.isDeviceConnected(PenProvider.currentMacAddress);

	PGLog.d("Mac " + PenProvider.currentMacAddress);

	setPenConnectionStatus(isConnected);
    }

    @Override
    public void onPause() {
	super.onPause();
	unregisterBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
	// BroadCast 이벤트 등록 (connection, status, autopower_onoff_result)
	IntentFilter i = new IntentFilter("kr.dravevel.pengateway.broadcast.action.connection");
	i.addAction("kr.dravevel.pengateway.broadcast.action.status");
	i.addAction("kr.dravevel.pengateway.broadcast.action.autopower_onoff_result");
	// The three actions share one receiver and are told apart inside mReceiverPenStatus.
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiverPenStatus, i);
    }

    private void unregisterBroadcastReceiver() {
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiverPenStatus);
    }

    /**
     * pen connection이 연결될때만 버튼 표시
     * pen disconnection이 연결이 끊기면 버튼 숨김
     *
     * @param isConnected pen connection 상태가 넘어옴
     */
    private void setPenConnectionStatus(boolean isConnected) {
	PGLog.d("Connectionstatus" + isConnected);
	// All pen-only rows share one visibility. On a disconnect the screen is also popped, but only
	// after a confirmed delete has set popbackstack.
	if (isConnected) {
	    btOnList.setVisibility(View.VISIBLE);
	    frame_AutoPower.setVisibility(View.VISIBLE);
	    frame_AutoOff.setVisibility(View.VISIBLE);
	    frame_Sound.setVisibility(View.VISIBLE);
	    frame_force.setVisibility(View.VISIBLE);
	    frame_hover.setVisibility(View.VISIBLE);
	    frame_force_calibration.setVisibility(View.VISIBLE);
	    password_menu.setVisibility(View.VISIBLE);

	    popbackstack = false;
	} else {
	    btOnList.setVisibility(View.GONE);
	    frame_AutoPower.setVisibility(View.GONE);
	    frame_AutoOff.setVisibility(View.GONE);
	    frame_Sound.setVisibility(View.GONE);
	    frame_force.setVisibility(View.GONE);
	    frame_hover.setVisibility(View.GONE);
	    frame_force_calibration.setVisibility(View.GONE);
	    password_menu.setVisibility(View.GONE);

	    if (popbackstack)
	    {
		getFragmentManager().popBackStack();
	    }
	}
    }

    /**
     * Shows the delete confirmation with the address appended to the message. Delete unregisters
     * the pen, sets popbackstack and leaves this screen. Cancel, or a touch outside the dialog,
     * only closes it.
     */
    private void showUnregisterDialog(String MacAddress) {
	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

	// set dialog message
	alertDialogBuilder
		.setMessage(getResources().getString(R.string.set_delete_message) + MacAddress)
		.setCancelable(true)
		.setPositiveButton(
			getResources().getString(R.string.set_delete),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				PenProvider.unRegisterPen(MacAddress);
				dialog.cancel();
				// The flag is set before popping, so a disconnect broadcast that follows the
				// unregister also leads back out.
				popbackstack = true;
				getFragmentManager().popBackStack();
			    }
			})
		.setNegativeButton(
			getResources().getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
						int id) {
				popbackstack = false;
				dialog.cancel();
			    }
			});

	// create alert dialog
	AlertDialog alertDialog = alertDialogBuilder.create();

	// show it
	alertDialog.setCanceledOnTouchOutside(true);
	alertDialog.show();
    }

    /**
     * Reads battery, used memory, auto power, beep and hover from a status broadcast; when extras
     * are missing they fall back to 0, 0, on, off and off. The password state comes from
     * PenProvider, not the intent: any stored value other than "0000" shows the change title, and
     * "0000" shows the set title.
     */
    private void updatePenStatusUI(Intent intent) {
	int battery_status = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.battery", 0);
	int storage_status = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.mem_used", 0);
	boolean Power_status = intent.getBooleanExtra("kr.dravevel.pengateway.broadcast.extra.auto_power_onoff", true);
	boolean Sound_status = intent.getBooleanExtra("kr.dravevel.pengateway.broadcast.extra.beep", false);
	boolean Password = false;
	if (!getPenPassword().equals("0000")) {
	    Password = true;
	}
	boolean hover = intent.getBooleanExtra("kr.dravevel.pengateway.broadcast.extra.hover_mode", false);

	if (Password) {
	    password_title.setText(getResources().getString(R.string.set_password_change));
	} else {
	    password_title.setText(getResources().getString(R.string.set_password_set));
	}

	battery.setText(battery_status + "%");
	// Subtraction runs before the string join, so storage is shown as what is left: a mem_used of
	// 30 gives "70%".
	storage.setText(100 - storage_status + "%");

	// mCheckListener is taken off while the pen's values are shown, so showing them sends nothing
	// back to the pen.
	sw_AutoPower.setOnCheckedChangeListener(null);
	sw_AutoPower.setChecked(Power_status);
	sw_AutoPower.setOnCheckedChangeListener(mCheckListener);
	// Enabling here releases the switches that init and mCheckListener disabled.
	sw_AutoPower.setEnabled(true);

	Sound.setOnCheckedChangeListener(null);
	Sound.setChecked(Sound_status);
	Sound.setOnCheckedChangeListener(mCheckListener);
	Sound.setEnabled(true);

	Hover.setOnCheckedChangeListener(null);
	Hover.setChecked(hover);
	Hover.setOnCheckedChangeListener(mCheckListener);
	Hover.setEnabled(true);
    }

    private String getPenPassword() {
	return PenProvider.getPenPassword(PenProvider.currentMacAddress);
    }

    /**
     * Only broadcasts for the current pen are handled; those for any other address return at once.
     */
    private BroadcastReceiver mReceiverPenStatus = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();
	    final String mac_address = intent
		    .getStringExtra("kr.dravevel.pengateway.broadcast.extra.mac_address");
	    if(!mac_address.equals(PenProvider.currentMacAddress)) return;
	    if ("kr.dravevel.pengateway.broadcast.action.connection".equals(action)) {
		final int state = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.status", 4);
		// Only status 5 counts as connected. A missing status defaults to 4 and hides the pen
		// rows.
		setPenConnectionStatus(state == 5);

	    } else if ("kr.dravevel.pengateway.broadcast.action.status".equals(action)) {
		updatePenStatusUI(intent);
	    } else if("kr.dravevel.pengateway.broadcast.action.autopower_onoff_result".equals(action)) {
		PGLog.d("[Setting1PenInfoFragment] setup result");
		// A missing status defaults to 19, the same value that shows the failure toast. Either way
		// the pen status is asked for again, so the switches disabled by mCheckListener can be
		// refreshed and re-enabled from the reply.
		final int status = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.status", 19);
		if(status == 19)
		    Toast.makeText(context, "설정을 변경하지 못했습니다.", Toast.LENGTH_SHORT).show();
		ServiceBindingHelper.reqPenStatus(PenProvider.currentMacAddress);
	    }
	}
    };
}
