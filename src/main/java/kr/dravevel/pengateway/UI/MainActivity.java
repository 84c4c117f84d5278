package kr.dravevel.pengateway.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.utils.ServiceBindingHelper;

/**
 * Launcher screen: the settings main page (registered pens, add pen, app info) in setting_frame.
 */
public class MainActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. A recreated activity gets its Setting0Fragment back, and another
        // add would put a second page in the frame.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.setting_frame, new Setting0Fragment()).commit();
        }
    }

    @Override
    public void onBind()
    {
        // The pen list was drawn before the bind completed: pens already connected are marked now.
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.setting_frame);
        // Another page may fill the frame when the bind completes; nothing is marked then.
        if (page instanceof Setting0Fragment)
        {
            for (String macAddress : ServiceBindingHelper.getConnectedDeviceList())
            {
                ((Setting0Fragment) page).PenStatusCallback(macAddress, Setting0DeviceAdapter.PenStatus_Connected);
            }
        }
    }
}
