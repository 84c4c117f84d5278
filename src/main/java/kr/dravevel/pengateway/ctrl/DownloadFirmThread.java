/*
 * Tracks the firmware download whose id PenProvider holds and reports its status and byte count to
 * the UI handler. run prepares a Looper on this thread and builds mThreadHandler on it. After
 * that, each updateDownloadStatus call queues a query whose result goes to mUIHandler as a
 * DownloadStatus in message 1313. The thread must be started, and run must have created
 * mThreadHandler, before updateDownloadStatus is called.
 */
package kr.dravevel.pengateway.ctrl;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import kr.dravevel.pengateway.provider.PenProvider;

public class DownloadFirmThread extends Thread {
    Handler mUIHandler, mThreadHandler;
    DownloadManager mDownloadManager;
    Context mContext;
    private int downloaded_bytes = 0, downloadStatus = 0;

    public DownloadFirmThread(Context mContext, Handler mUIHandler, DownloadManager mDownloadManager) {
        super();
        this.mContext = mContext;
        this.mUIHandler = mUIHandler;
        this.mDownloadManager = mDownloadManager;
    }

    /**
     * Removing any pending message before sending merges a burst of calls: ten calls made while
     * one query is still queued leave a single query to run.
     */
    public void updateDownloadStatus() {
        mThreadHandler.removeMessages(0);
        mThreadHandler.sendEmptyMessage(0);
    }

    @Override
    public void run() {

        // The Looper must exist before the Handler is built, so the Handler binds to this thread
        // and its callback runs here rather than on the UI thread.
        Looper.prepare();
        mThreadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                long downloadID_FW = PenProvider.getDownloadID_FW();
                DownloadManager.Query query = new DownloadManager.Query();
                // An id of -1 means no firmware download is recorded, and then nothing is sent to
                // the UI.
                if (downloadID_FW != -1) {
                    Cursor cursor = null;
                    try {
                        query.setFilterById(downloadID_FW);
                        cursor = mDownloadManager.query(query);
                        // If the id has no row, moveToFirst fails and getInt throws
                        // CursorIndexOutOfBoundsException; the catch absorbs it, so no status
                        // message goes out.
                        cursor.moveToFirst();
                        downloaded_bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        cursor.close();

                        // Status 정보 전달
                        Message uiMsg = mUIHandler.obtainMessage(1313);
                        uiMsg.what = 1313;

                        DownloadStatus status = new DownloadStatus();
                        status.downloadStatus = downloadStatus;
                        status.downloaded_bytes = downloaded_bytes;
                        uiMsg.obj = status;
                        mUIHandler.sendMessage(uiMsg);
                    } catch (CursorIndexOutOfBoundsException e) {
                        // no row for this download id
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                return true;
            }
        });

        Looper.loop();
    }


    /**
     * Snapshot of one query, carried to the UI as the message object: the DownloadManager status
     * code and the bytes downloaded so far.
     */
    public class DownloadStatus {

        public int downloadStatus;
        public int downloaded_bytes;
    }

}
