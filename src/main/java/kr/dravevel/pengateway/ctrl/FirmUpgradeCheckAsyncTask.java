/*
 * Fetches a firmware properties file from the firmware server and stores the advertised version,
 * location and size in PenProvider, with a non-cancelable progress dialog on screen. onPreExecute
 * shows the dialog, and doInBackground reads the file, updates PenProvider and calls the listener.
 * onPostExecute then dismisses the dialog. The server base comes from the pengateway.fw_server
 * system property when it is set.
 */
package kr.dravevel.pengateway.ctrl;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;

import kr.dravevel.pengateway.R;
import kr.dravevel.pengateway.provider.PenProvider;

public class FirmUpgradeCheckAsyncTask extends AsyncTask<Void, Integer, Void> {

    // ****************************************
    // interface
    // ****************************************
    public interface FWVersionCheckListener {
        /**
         * Called from doInBackground, so it runs on the background thread, before the dialog is
         * dismissed.
         */
        public void onFinishFWVersionCheck();
    }


    // ****************************************
    // members
    // ****************************************
    private Context mContext = null;
    private ProgressDialog mDialog = null;
    private FWVersionCheckListener mListener = null;


    // ****************************************
    // constructor
    // ****************************************
    public FirmUpgradeCheckAsyncTask(Context context, FWVersionCheckListener listener) {
        mContext = context;
        mListener = listener;
        mDialog = new ProgressDialog(context);
        mDialog.setCancelable(false);
        mDialog.setProgress(0);
    }


    // ****************************************
    // overriding
    // ****************************************
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog.setMessage(mContext.getString(R.string.plz_wait));
        mDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {

        String download_file_name = "";
        String fw_version = "";
        String pen_fw_version = "";
        int fw_size = 0;

        // The pen's version is read only while a pen is current; otherwise it stays empty and no
        // server version is recorded below.
        if (!TextUtils.isEmpty(PenProvider.currentMacAddress)) {
            pen_fw_version = PenProvider.getPenFWVersion();
        }

        try {
            URL fwUrl = new URL(System.getProperty("pengateway.fw_server", "http://firmware.example") + "/resource/fw" + File.separator + "f1xx_firmware.properties");
            BufferedReader in = new BufferedReader(new InputStreamReader(fwUrl.openStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // Each line is split on "=" and matched on its key, so "version=0102" sets
                // fw_version to "0102". Only the version, location, size and build keys are
                // examined.
                String[] tokens = inputLine.split("=");
                if (tokens[0].equals("version")) {
                    fw_version = tokens[1];
                } else if (tokens[0].equals("location")) {
                    download_file_name = tokens[1];
                } else if (tokens[0].equals("size")) {
                    // A non-numeric size throws NumberFormatException, which the IOException catch
                    // does not handle.
                    fw_size = Integer.parseInt(tokens[1]);
                } else if (tokens[0].equals("build")) {
                    String build_number = tokens[1];
                }
            }
            in.close();
        } catch (IOException e) {
            // A failed fetch leaves fw_version empty, so the check below treats it as having no
            // server version.
            e.printStackTrace();
        }

        Log.i("FW", "Checking...");
        // Both versions are needed. If either is empty, the server version resets to "0000" and
        // the check time to 0, while location and size keep their earlier values.
        if (TextUtils.isEmpty(fw_version) || TextUtils.isEmpty(pen_fw_version)) {
            PenProvider.setServerFWVersion("0000");
            PenProvider.setFWCheckTime(0);
        } else {
            PenProvider.setServerFWVersion(fw_version);
            PenProvider.setFWLocation(download_file_name);
            PenProvider.setFWSize(fw_size);
            Calendar cal = Calendar.getInstance();
            cal.getTime();
            // Stored as epoch milliseconds; 0 is kept for a failed check.
            PenProvider.setFWCheckTime(cal.getTimeInMillis());
        }

        if (mListener != null) {
            mListener.onFinishFWVersionCheck();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        mDialog.dismiss();
    }
}
