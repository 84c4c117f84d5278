/*
 * Shows a four-digit keypad for entering a pen's security password. Each key press adds a digit.
 * At four digits the password goes to ServiceBindingHelper.inputPassword, and the keypad locks
 * until the service answers by local broadcast. A password_request broadcast means the try failed:
 * the field is cleared or, with no tries left, a reset dialog appears. A successful status
 * broadcast stores the password through PenGateProvider and closes the screen, and a connection
 * broadcast with status 4 also closes it.
 */
package kr.dravevel.pengateway.UI;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.provider.PenGateProvider;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.pengateway.utils.ServiceBindingHelper;

public class PasswordInputActivity extends BaseActivity implements View.OnClickListener
{

    private static final int PEN_SECURITY_PASSWORD_LENGTH = 4;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen. onCreate
     * reads the three extras back, with defaults of 0 tries used and 11 allowed.
     */
    public static void startPasswordInputActivity(Context context, String macAddress, int retryCount, int resetCount)
    {
        Intent intent = new Intent(context, PasswordInputActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("retry_count", retryCount);
        intent.putExtra("reset_count", resetCount);
        intent.putExtra("mac_address", macAddress);
        context.startActivity(intent);
    }

    /**
     * Digits typed so far, from 0 to 4 characters. Its length decides how many field images are
     * drawn filled.
     */
    private String mPassword = "";
    private TextView mRetryCountView;
    /**
     * Tries already used and tries allowed. Their difference is the count of remaining tries shown
     * to the user.
     */
    private int mRetryCount;
    private int mResetCount;
    private ImageView[] mPasswordFieldViews;
    /**
     * True from the moment four digits are sent until an answer is handled. It locks the keypad
     * and is the only state in which status broadcasts are acted on.
     */
    private boolean mIsWaitPasswordResult = false;
    private BroadcastReceiver mReceiver;

    public PasswordInputActivity()
    {
        super();

        // The receiver is built once in the constructor, so the same instance is registered in
        // onResume and unregistered in onPause.
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if ("kr.dravevel.pengateway.broadcast.action.connection".equals(action))
                {
                    // status 4: pen disconnected
                    int status = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.status", 4);
                    // A missing status extra defaults to 4, so it is treated as a disconnect and
                    // closes the screen.
                    if (status == 4)
                    {
                        finish();
                    }
                }
                else if ("kr.dravevel.pengateway.broadcast.action.password_request".equals(action))
                {
                    Log.i("test", "Action password request");
                    // The counts carried by the broadcast replace those from the launch intent,
                    // with the same defaults, before the failed try is handled.
                    mRetryCount = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.arg1", 0);
                    mResetCount = intent.getIntExtra("kr.dravevel.pengateway.broadcast.extra.arg2", 11);
                    intent.getStringExtra("kr.dravevel.pengateway.broadcast.extra.mac_address");

                    Log.i("test", "Action password request " + "(" + mRetryCount + " / " + mResetCount + ")");
                    invalidPassword();
                }
                else if ("kr.dravevel.pengateway.broadcast.action.status".equals(action))
                {
                    // Status broadcasts that arrive while no password is out for checking are
                    // ignored.
                    if (!mIsWaitPasswordResult)
                    {
                        return;
                    }

                    boolean success = intent.getBooleanExtra("kr.dravevel.pengateway.broadcast.extra.data_status", false);
                    Log.i("test", "ACTION_PEN_STATUS : " + (success ? "success" : "failure"));
                    // A failed status is only logged. The keypad stays locked until a
                    // password_request broadcast calls invalidPassword.
                    if (success)
                    {
                        mIsWaitPasswordResult = false;
                        onFinishConnect();
                    }
                }

            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The address goes into the static PenProvider.currentMacAddress, which every later call
        // here uses to name the pen.
        PenProvider.currentMacAddress = getIntent().getStringExtra("mac_address");
        mRetryCount = getIntent().getIntExtra("retry_count", 0);
        mResetCount = getIntent().getIntExtra("reset_count", 11);

        // Replaces the layout set by BaseActivity.onCreate with the keypad layout.
        setContentView(R.layout.view_register_password);

        findViewById(R.id.go_regi_later).setVisibility(View.INVISIBLE);

        mRetryCountView = (TextView) findViewById(R.id.itro_password_retry_count);

        findViewById(R.id.itro_0).setOnClickListener(this);
        findViewById(R.id.itro_1).setOnClickListener(this);
        findViewById(R.id.itro_2).setOnClickListener(this);
        findViewById(R.id.itro_3).setOnClickListener(this);
        findViewById(R.id.itro_4).setOnClickListener(this);
        findViewById(R.id.itro_5).setOnClickListener(this);
        findViewById(R.id.itro_6).setOnClickListener(this);
        findViewById(R.id.itro_7).setOnClickListener(this);
        findViewById(R.id.itro_8).setOnClickListener(this);
        findViewById(R.id.itro_9).setOnClickListener(this);
        findViewById(R.id.itro_backspace).setOnClickListener(this);

        // One image per digit position, in order, so index i shows digit i.
        mPasswordFieldViews = new ImageView[PEN_SECURITY_PASSWORD_LENGTH];
        mPasswordFieldViews[0] = (ImageView) findViewById(R.id.field_step_1);
        mPasswordFieldViews[1] = (ImageView) findViewById(R.id.field_step_2);
        mPasswordFieldViews[2] = (ImageView) findViewById(R.id.field_step_3);
        mPasswordFieldViews[3] = (ImageView) findViewById(R.id.field_step_4);

        updatePasswordUI();

        // Must run before any showSpinnerDlg call, because it creates the dialog that the call
        // uses.
        initSpinner();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // When the screen goes away while this pen is not reported connected, a disconnect is
        // still requested for the address.
        if (!ServiceBindingHelper.isDeviceConnected(PenProvider.currentMacAddress))
        {
            ServiceBindingHelper.disconnect(PenProvider.currentMacAddress);
        }
    }

    @Override
    public void onClick(View v)
    {
        // While a password is being checked, every key, backspace included, is ignored.
        if (mIsWaitPasswordResult)
        {
            return;
        }

        if (v.getId() == R.id.itro_backspace)
        {
            // Backspace on an empty field does nothing.
            if (mPassword.length() > 0)
            {
                mPassword = mPassword.substring(0, mPassword.length() - 1);
            }
        }
        else if (mPassword.length() < PEN_SECURITY_PASSWORD_LENGTH)
        {
            switch (v.getId())
            {
            case R.id.itro_0:
                mPassword += "0";
                break;
            case R.id.itro_1:
                mPassword += "1";
                break;
            case R.id.itro_2:
                mPassword += "2";
                break;
            case R.id.itro_3:
                mPassword += "3";
                break;
            case R.id.itro_4:
                mPassword += "4";
                break;
            case R.id.itro_5:
                mPassword += "5";
                break;
            case R.id.itro_6:
                mPassword += "6";
                break;
            case R.id.itro_7:
                mPassword += "7";
                break;
            case R.id.itro_8:
                mPassword += "8";
                break;
            case R.id.itro_9:
                mPassword += "9";
                break;
            }

            // Runs after every digit. For example, "123" plus a press of 7 gives "1237", which has
            // length 4 and is sent.
            checkPasswordIfComplete();
        }

        updatePasswordUI();
    }



    private void updatePasswordUI()
    {
        if (mRetryCountView != null)
        {
            // Shows the tries left. For example, with reset count 11 and retry count 3 it shows 8,
            // in red because 8 is below 10. With the defaults of 11 and 0 it shows 11 in green.
            String count = getString(R.string.pr_register_discription, mResetCount - mRetryCount);
            mRetryCountView.setText(count);
            int countColor;
            if (mResetCount - mRetryCount < 10)
            {
                countColor = 0xFFE60F0F; // red color
            }
            else
            {
                countColor = 0xFFD2FEB4; // light green color
            }
            mRetryCountView.setTextColor(countColor);
        }

        if (mPasswordFieldViews != null)
        {
            int i = 0;
            // i carries over from the first loop into the second, so filled and empty images split
            // the four slots. For example, "12" fills slots 0 and 1 and empties slots 2 and 3.
            for (; i < mPassword.length(); i++)
            {
                mPasswordFieldViews[i].setImageResource(R.drawable.field_step_fill);
            }

            for (; i < PEN_SECURITY_PASSWORD_LENGTH; i++)
            {
                mPasswordFieldViews[i].setImageResource(R.drawable.field_step_empty);
            }
        }
    }

    private void checkPasswordIfComplete()
    {
        // Only an exact four-digit entry is sent. Shorter entries wait for more digits.
        if (mPassword.length() != PEN_SECURITY_PASSWORD_LENGTH)
        {
            return;
        }

        // Set before sending, so the keypad locks and the next status broadcast is accepted as the
        // answer.
        mIsWaitPasswordResult = true;

        ServiceBindingHelper.inputPassword(PenProvider.currentMacAddress,mPassword);

    }

    private void invalidPassword()
    {
        // The retry count is the tries used: once it reaches the reset count no tries are left, so
        // the user must reset the pen instead of typing again.
        if (mRetryCount >= mResetCount)
            resetPenData();
        else
            resetPasswordField();

        // Unlocks the keypad in both branches. After the reset dialog, mPassword still holds four
        // digits, so only backspace changes it.
        mIsWaitPasswordResult = false;
    }

    private void resetPasswordField()
    {
        mPassword = "";
        updatePasswordUI();
    }

    private void resetPenData()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.d_pen_reset_01);

        TextView tv = new TextView(this);
        tv.setText(R.string.d_pen_reset_02);
        tv.setTextColor(Color.RED);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        builder.setView(tv);
        builder.setTitle(R.string.d_pen_reset_title);
        // The dialog cannot be dismissed with the back key. Its button is the only way out.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.d_pen_reset_btn, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Drops this pen's connection, then opens the system Bluetooth settings screen.
                ServiceBindingHelper.disconnect(PenProvider.currentMacAddress);
                startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 0);
            }
        });

        builder.show();


    }

    @Override
    public void onResume()
    {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("kr.dravevel.pengateway.broadcast.action.connection");
        intentFilter.addAction("kr.dravevel.pengateway.broadcast.action.password_request");
        intentFilter.addAction("kr.dravevel.pengateway.broadcast.action.status");

        // Registered only while the screen is in the foreground, so broadcasts sent while it is
        // paused are not received here.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
    }

    private ProgressDialog mSpinnerDialog;

    private void initSpinner()
    {
        mSpinnerDialog = new ProgressDialog(this);
        // The spinner cannot be cancelled by the user, only dismissed in code.
        mSpinnerDialog.setCancelable(false);
        mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void showSpinnerDlg(boolean bShow)
    {
        // Uses the plz_wait string as the default message.
        showSpinnerDlg(bShow, getString(R.string.plz_wait));
    }

    private void showSpinnerDlg(boolean bShow, String msg)
    {
        // The message is set even when dismissing, so the next show starts with it.
        mSpinnerDialog.setMessage(msg);

        if (bShow)
            mSpinnerDialog.show();
        else
            mSpinnerDialog.dismiss();
    }

    private void onFinishConnect()
    {
        // Hides the spinner before closing. Dismissing a dialog that is not showing does nothing.
        showSpinnerDlg(false);
        
        // Stores the four digits the pen accepted. mPassword still holds them here, because it is
        // cleared only on a failed try.
        PenGateProvider.changePassword(PenProvider.currentMacAddress, mPassword);

        finish();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    public void onBind()
    {
    }

    @Override
    public void onUnBind()
    {
    }

}
