/*
 * Drives a four-digit keypad for setting or changing the current pen's password. Digits collect in
 * password. When four are in, the first round stores them in passwordTemp and clears the field.
 * The second round either sends a setup request with the stored old password, if both entries
 * match, or starts both rounds over. blockInput ignores key presses from the moment four digits
 * are in until the round is handled or a failure dialog closes. A receiver registered on the
 * activity between onResume and onPause shows a success or failure dialog for the setup result,
 * and leaves the screen when a connection broadcast carries status 4.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.pengateway.utils.PGLog;
import kr.dravevel.pengateway.utils.ServiceBindingHelper;

public class Setting2PasswordFragment extends Fragment {

	private final String TAG = "[Set/Password]";

	// ****************[UI]**************************************//
	TextView pageTitle;
	TextView message;
	TextView exceptMessage;
	ImageView[] field;
	LinearLayout[] btn;
	ImageView backSpace;
	private View mProgBarContainer;

	// ****************[logic]**************************************//
	boolean isPassword;
	/**
	 * The digits typed in the current round, at most four.
	 */
	String password;
	/**
	 * The first round's entry. It stays empty until four digits other than 0000 have been typed
	 * once.
	 */
	private String passwordTemp = "";

	private BroadcastReceiver mReceiverPasswordSetup = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String mac = intent.getStringExtra("kr.dravevel.pengateway.broadcast.extra.mac_address");

			// Broadcasts for other pens are ignored.
			if (!mac.equals(PenProvider.currentMacAddress))
				return;

			if ("kr.dravevel.pengateway.broadcast.action.password_setup_result".equals(action)) {
				boolean status = intent.getBooleanExtra("kr.dravevel.pengateway.broadcast.extra.status", false);
				if (status) {
					onSuccessPasswordChange();
				} else {
					onFailurePasswordChange();
				}
			} else if ("kr.dravevel.pengateway.broadcast.action.connection".equals(action)) {
				// A missing status defaults to 4, the same value that pops this screen.
				int status = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.status", 4);
				if (status == 4) {
					getFragmentManager().popBackStack();
				}
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.view_setting_password, container, false);
		init(root);

		password = "";

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter("kr.dravevel.pengateway.broadcast.action.password_setup_result");
		filter.addAction("kr.dravevel.pengateway.broadcast.action.connection");
		// Registered with the activity, unlike the LocalBroadcastManager receivers of the auto-off
		// and sensitivity screens, so both actions are taken as regular broadcasts.
		getActivity().registerReceiver(mReceiverPasswordSetup, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mReceiverPasswordSetup);
		setProgressBarShown(false);
		// A setup result that comes while paused is missed, so the keypad does not wait for it.
		blockInput = false;
	}

	private void onSuccessPasswordChange() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.set_password_d_success_message);
		builder.setTitle(R.string.set_password_d_success_title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// 처음 등록과정과 설정 화면에서의 등록과정을 구분한다.
				if (getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStack();
				} else {
					// 처음 등록화면이므로 다이렉트로 들어온다.
					if (getActivity().getClass() == FirstPasswordActivity.class)
						getActivity().onBackPressed();
				}
			}
		});

		// Cancelling the dialog leaves the screen the same way that OK does.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				// 처음 등록과정과 설정 화면에서의 등록과정을 구분한다.
				if (getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStack();
				} else {
					// 처음 등록화면이므로 다이렉트로 들어온다.
					if (getActivity().getClass() == FirstPasswordActivity.class)
						getActivity().onBackPressed();
				}
			}
		});

		builder.show();

		// blockInput stays true on success, so the keypad stays locked until onPause clears it.
		setProgressBarShown(false);
	}

	private void onFailurePasswordChange() {
		setProgressBarShown(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.set_password_d_fail_title);
		builder.setMessage(R.string.set_password_d_fail);
		// Only closing this dialog unlocks the keypad, so no digit can be typed while it shows.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// 입력제한 해제
				blockInput = false;
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {

				// 입력제한 해제
				blockInput = false;
			}
		});
		
		builder.show();

		// 처음부터 다시 입력하게 한다.
		password = "";
		updatePasswordUI();
	}

	// ************************* [ Setting password Logic]********************//

	private void init(View root) {
		/** UI **/
		mProgBarContainer = root.findViewById(R.id.progress_container);

		pageTitle = (TextView) root.findViewById(R.id.set_password_page_title);
		message = (TextView) root.findViewById(R.id.set_password_message);
		exceptMessage = (TextView) root.findViewById(R.id.set_password_except);

		// The field and btn indexes match the digit or position they show. The click listener
		// tells buttons apart by view id, not by index.
		field = new ImageView[4];
		field[0] = (ImageView) root.findViewById(R.id.field_set_1);
		field[1] = (ImageView) root.findViewById(R.id.field_set_2);
		field[2] = (ImageView) root.findViewById(R.id.field_set_3);
		field[3] = (ImageView) root.findViewById(R.id.field_set_4);

		btn = new LinearLayout[10];
		btn[0] = (LinearLayout) root.findViewById(R.id.set_btn_0);
		btn[1] = (LinearLayout) root.findViewById(R.id.set_btn_1);
		btn[2] = (LinearLayout) root.findViewById(R.id.set_btn_2);
		btn[3] = (LinearLayout) root.findViewById(R.id.set_btn_3);
		btn[4] = (LinearLayout) root.findViewById(R.id.set_btn_4);
		btn[5] = (LinearLayout) root.findViewById(R.id.set_btn_5);
		btn[6] = (LinearLayout) root.findViewById(R.id.set_btn_6);
		btn[7] = (LinearLayout) root.findViewById(R.id.set_btn_7);
		btn[8] = (LinearLayout) root.findViewById(R.id.set_btn_8);
		btn[9] = (LinearLayout) root.findViewById(R.id.set_btn_9);

		backSpace = (ImageView) root.findViewById(R.id.set_btn_backspace);

		for (int i = 0; i < 10; i++)
			btn[i].setOnClickListener(mClickListener);

		backSpace.setOnClickListener(mClickListener);

		// The title and first message are set before updatePageMessage, which swaps in the repeat
		// prompt if a first entry is already held.
		checkPasswordInitialState();
		updatePageMessage();
	}

	/************************ [ about password ]**************************************/

	private void checkPasswordInitialState() {
		// The stored password is read from PenProvider for the current MAC address.
		isPassword = !getPenPassword().equals("0000");

		if (isPassword) {
			pageTitle.setText(R.string.set_password_change);
			message.setText(R.string.set_password_discription_new);
		} else {
			// default 값
			pageTitle.setText(R.string.set_password_set);
			message.setText(R.string.set_password_discription_first);
		}
	}

	private void updatePageMessage() {

		// The repeat prompt shows only while a first entry is held. Otherwise the message set
		// elsewhere stays.
		if (!TextUtils.isEmpty(passwordTemp)) {
			message.setText(R.string.set_password_discription_again);
		}
	}

	private void updatePasswordUI() {
		if (field != null) {
			// 초과된 문자열을 잘라낸다.
			if (password.length() > 4)
				password = password.substring(0, 4);

			// 문자열을 표시한다.
			for (int i = 0; i < password.length(); i++)
				field[i].setImageResource(R.drawable.field_settings_fill);

			// 문자열이 적으면 빈 이미지로 표시한다.
			for (int i = password.length(); i < 4; i++) {
				field[i].setImageResource(R.drawable.field_settings_empty);
			}
		}
	}

	private boolean blockInput = false;

	View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Taps are dropped while four digits are being handled, a request is pending or a
			// failure dialog is open.
			if (blockInput)
				return;

			int id = v.getId();

			// Backspace on an empty entry falls to the else branch. Its id matches no digit case,
			// so nothing is appended.
			if (id == R.id.set_btn_backspace && password.length() > 0) {
				password = password.substring(0, password.length() - 1);
				updatePasswordUI();
			} else if (password.length() < 4) {
				switch (id) {
				case R.id.set_btn_0:
					password += "0";
					break;

				case R.id.set_btn_1:
					password += "1";

					break;
				case R.id.set_btn_2:
					password += "2";

					break;
				case R.id.set_btn_3:
					password += "3";

					break;
				case R.id.set_btn_4:
					password += "4";

					break;
				case R.id.set_btn_5:
					password += "5";

					break;
				case R.id.set_btn_6:
					password += "6";

					break;
				case R.id.set_btn_7:
					password += "7";

					break;
				case R.id.set_btn_8:
					password += "8";

					break;
				case R.id.set_btn_9:
					password += "9";

					break;
				}
			}
			updatePasswordUI();
			// Runs after every key press but acts only once four digits are in.
			requestSetupPasswordIfPasswordFulfill();
		}

	};

	private void requestSetupPasswordIfPasswordFulfill() {
		if (password.length() != 4) {
			return;
		} else {
			// 입력칸이 4자리 모두 채워지면 비밀번호 입력 제한한다.
			// 이전 상태로 되돌리기 전까지 입력 방지한다.
			blockInput = true;
		}

		// Read here because a matching second round sends it as the old password along with the
		// new one. A null is only logged.
		String oldPassword = PenProvider.getPenPassword(PenProvider.currentMacAddress);
		if (oldPassword == null) {
			PGLog.e("[SettingPasswordFragment] password change:: no pen info is stored in the database.");
		}

		// passwordtemp 에 아무런 값이 없다면 (하나도 비밀번호가 입력되지 안았다면)
		if (TextUtils.isEmpty(passwordTemp)) {
			// new password 로 0000 이 들어오면, exception message visible
			if (password.equals("0000")) {
				exceptMessage.setVisibility(View.VISIBLE);
				password = "";
				updatePasswordUI();

				// 입력제한 해제
				blockInput = false;
			} else {
				exceptMessage.setVisibility(View.INVISIBLE);
				// passwordtemp에 비밀번호값 저장
				passwordTemp = password;
				password = "";

				resetPasswordField();
			}
		} else {// 아무런 값이 아닐때
				// 값이 입력되었다.

			if (passwordTemp.equals(password)) {

				// 일치함
				setProgressBarShown(true);
				ServiceBindingHelper.reqSetupPassword(PenProvider.currentMacAddress, oldPassword, password);
			} else {
				// 불일치
				passwordTemp = "";
				resetPasswordField();
			}
		}
		// After a mismatch passwordTemp is empty, so the message set by resetPasswordField stays.
		// After a stored first entry, the repeat prompt replaces it.
		updatePageMessage();
	}

	/**
	 * Clears the entry, sets the diff message and unlocks the keypad. It runs both after a first
	 * entry is stored and after a mismatch.
	 */
	private void resetPasswordField() {

		// 새롭게 입력을 받는다.
		password = "";
		updatePasswordUI();

		// 메세지도 변경한다.
		message.setText(R.string.set_password_discription_diff);

		// 입력제한 해제
		blockInput = false;
	}

	private String getPenPassword() {
		return PenProvider.getPenPassword(PenProvider.currentMacAddress);
	}

	private void setProgressBarShown(boolean shown) {
		// Returns early when the container already matches the requested state.
		if (shown == (mProgBarContainer.getVisibility() == View.VISIBLE))
			return;

		if (shown) {
			mProgBarContainer.setVisibility(View.VISIBLE);
		} else {
			mProgBarContainer.setVisibility(View.GONE);
		}
	}
}
