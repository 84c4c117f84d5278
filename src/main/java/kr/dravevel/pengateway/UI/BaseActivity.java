package kr.dravevel.pengateway.UI;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import kr.dravevel.pengateway.Developermode.DeveloperAction;
import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.utils.PenGateUtils;
import kr.dravevel.pengateway.utils.ServiceBindingHelper;

/**
 * Base screen that binds the shared service once and hides the action bar unless developer mode is
 * on.
 */
public class BaseActivity extends FragmentActivity implements ServiceBindingHelper.onServiceBindListener
{

    /** Screens of this kind that are alive; the last one to go unbinds the shared service. */
    private static int sLiveActivities = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sLiveActivities++;
        setContentView(R.layout.activity_base);
        getActionBar().hide();
        // The listener is set before binding so this activity gets the bind callbacks.
        ServiceBindingHelper.setListener(this);
        // The binding is shared through static state, so a second activity reuses an existing bind
        // instead of binding again.
        if (!ServiceBindingHelper.isServiceBound())
        {
            // The application context is used so the binding is not tied to this activity's
            // lifetime.
            ServiceBindingHelper.bindService(getApplicationContext());
        }
        
    }
    
    public void onResume()
    {
        super.onResume();
        if (PenGateUtils.DEVELOPER_MODE)
        {
            // The action bar is hidden in onCreate and only shown again in developer mode, which
            // is the only way to reach the settings menu item.
            getActionBar().show();
        }
        
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (--sLiveActivities == 0 && ServiceBindingHelper.isServiceBound())
        {
            // Only the last screen alive unbinds the shared service, so a screen that closes over
            // another leaves the binding to it.
            ServiceBindingHelper.unbindService();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            // The settings item starts the export task rather than opening a settings screen.
            new DeveloperAction.DBExportAsyncTask(this).execute();
            return true;
        }

        return super.onOptionsItemSelected(item);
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
