package kr.dravevel.pengateway.UI;

import android.os.Bundle;

import kr.dravevel.pengateway.R;

/**
 * Launcher screen: the settings main page (registered pens, add pen, app info) in setting_frame.
 */
public class MainActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.setting_frame, new Setting0Fragment()).commit();
        }
    }
}
