/*
 * Exports the pen data kept in the "PenInfo" shared preferences to a text file in a "dravevel"
 * folder on external storage, without blocking the main thread. The task is built with a Context
 * and started with execute(). doInBackground does the file work and returns whether it succeeded,
 * and onPostExecute then only logs that result on the main thread.
 */
package kr.dravevel.pengateway.Developermode;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import kr.dravevel.pengateway.utils.PGLog;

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
            // The stored pen data (the PenInfo preferences) is written out as "key=value" lines; the
            // result tells whether the file was written.
            Map<String, ?> penInfo = mContext.getSharedPreferences("PenInfo", Context.MODE_PRIVATE).getAll();
            File file = new File(Environment.getExternalStorageDirectory() + "/dravevel", "PenInfo_export.txt");
            // Creates the folder if it is absent, since FileWriter does not create parent folders
            // and would otherwise throw. The boolean that mkdirs returns is not checked.
            file.getParentFile().mkdirs();
            // try-with-resources closes the writer on both the success path and the exception
            // path.
            try (FileWriter out = new FileWriter(file))
            {
                for (Map.Entry<String, ?> entry : penInfo.entrySet())
                {
                    // Values are joined by string concatenation, so ints, booleans and string sets
                    // are each written in their toString form.
                    out.write(entry.getKey() + "=" + entry.getValue() + "\n");
                }
            }
            catch (IOException e)
            {
                PGLog.e(TAG + e);
                // Any write or open failure ends the export with false, and the file may be partly
                // written.
                return false;
            }
            PGLog.d(TAG + "exported to " + file);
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
