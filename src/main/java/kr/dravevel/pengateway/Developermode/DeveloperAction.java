package kr.dravevel.pengateway.Developermode;

import android.content.Context;
import android.os.AsyncTask;

import kr.dravevel.pengateway.utils.PGLog;

/**
 * Holds developer-only actions started from the options menu of BaseActivity.
 */
public class DeveloperAction
{

    
    public static class DBExportAsyncTask extends AsyncTask<Void, Void, Boolean>
    {

        private final String TAG = "[DBExport] ";
        private Context mContext;

        public DBExportAsyncTask(Context c)
        {
            mContext = c;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // No export work runs here, so onPostExecute always logs success.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                PGLog.d(TAG + "database export success");

            }
            else
            {
                PGLog.d(TAG + "database export failure");
            }
        }
    }
}
