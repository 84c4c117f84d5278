package kr.dravevel.pengateway.UI;

import android.os.Bundle;

import kr.dravevel.pengateway.R;

/**
 * Password setting of a pen on its own screen; Setting2PasswordFragment leaves it through onBackPressed
 * once the pen takes the new password.
 */
public class FirstPasswordActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the password page,
        // and a second add would stack another one.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.setting_frame, new Setting2PasswordFragment()).commit();
        }
    }
}
