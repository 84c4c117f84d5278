/*
 * Static binding to PenGateService, shared by every screen. bindService starts and binds the
 * service; when the binder arrives, mService is set and the one registered listener hears onBind.
 * A service disconnect or unbindService clears mService and calls onUnBind. Each forwarding method
 * checks mService first, so before the bind completes, or after it ends, commands are dropped and
 * queries answer false or an empty array.
 */
package kr.dravevel.pengateway.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import kr.dravevel.pengateway.service.PenGateService;

/**
 * Binds PenGateService once for all screens and hands the screens' calls to it.
 * Before the bind completes, calls do nothing and lists are empty.
 */
public class ServiceBindingHelper {

    public interface onServiceBindListener {
        void onBind();

        void onUnBind();
    }

    /**
     * Non-null only between onServiceConnected and the next disconnect or unbind; isServiceBound
     * can already be true while this is still null.
     */
    private static PenGateService mService;
    private static Context mContext;
    private static boolean mBound = false;
    /**
     * One listener for the whole app: setListener replaces the previous one, so only the latest
     * screen hears of bind changes.
     */
    private static onServiceBindListener mListener;

    private static final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only for the binder PenGateService returns within this process.
            mService = ((PenGateService.PenGateBinder) binder).getService();
            PGLog.d("[ServiceBindingHelper] service connected.");
            if (mListener != null) {
                mListener.onBind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mBound stays true because the binding remains; with BIND_AUTO_CREATE the system
            // calls onServiceConnected again once the service is back.
            mService = null;
            if (mListener != null) {
                mListener.onUnBind();
            }
        }
    };

    public static void setListener(onServiceBindListener listener) {
        mListener = listener;
    }

    public static boolean isServiceBound() {
        return mBound;
    }

    /** Starts the service (it initialises in onStartCommand) and binds it. */
    public static void bindService(Context context) {
        mContext = context;
        Intent intent = new Intent(context, PenGateService.class);
        // A started service keeps running after the last unbind, so pens can stay connected with
        // no screen bound.
        context.startService(intent);
        // True as soon as the system accepts the request, before the binder arrives; a second call
        // replaces mContext and the stored result.
        mBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public static void unbindService() {
        if (mBound) {
            // Unbinding goes through the context stored by bindService, so bindService must have
            // run first.
            mContext.unbindService(mConnection);
        }
        mBound = false;
        mService = null;
        // The listener hears onUnBind even when nothing was bound.
        if (mListener != null) {
            mListener.onUnBind();
        }
    }

    public static void connect(String macAddress) {
        if (mService != null) mService.IG_connect(macAddress);
    }

    public static void disconnect(String macAddress) {
        if (mService != null) mService.disconnect(macAddress);
    }

    public static boolean isDeviceConnected(String macAddress) {
        return mService != null && mService.isDeviceConnected(macAddress);
    }

    public static String[] getConnectedDeviceList() {
        // An empty array before the bind lets callers such as MainActivity.onBind loop without a
        // null check.
        return mService != null ? mService.getConnectedDeviceList() : new String[0];
    }

    public static void inputPassword(String macAddress, String password) {
        if (mService != null) mService.inputPassword(macAddress, password);
    }

    public static void reqPenStatus(String macAddress) {
        if (mService != null) mService.reqPenStatus(macAddress);
    }

    public static void reqSetupAutoPowerOnOff(String macAddress, boolean onoff) {
        if (mService != null) mService.reqSetupAutoPowerOnOff(macAddress, onoff);
    }

    public static void reqSetupPenBeepOnOff(String macAddress, boolean onoff) {
        if (mService != null) mService.reqSetupPenBeepOnOff(macAddress, onoff);
    }

    public static void setHoverModeOnOff(String macAddress, boolean onoff) {
        if (mService != null) mService.setHoverModeOnOff(macAddress, onoff);
    }

    public static void reqSetupPenAutoShutdownTime(String macAddress, short time) {
        // The service method has a different name here: reqSetupAutoShutdownTime.
        if (mService != null) mService.reqSetupAutoShutdownTime(macAddress, time);
    }

    public static void reqSetupPenSensitivity(String macAddress, short sensitivity) {
        if (mService != null) mService.reqSetupPenSensitivity(macAddress, sensitivity);
    }

    public static void reqForceCalibrate(String macAddress) {
        if (mService != null) mService.reqForceCalibrate(macAddress);
    }

    public static void reqSetupPassword(String macAddress, String oldPassword, String newPassword) {
        if (mService != null) mService.reqSetupPassword(macAddress, oldPassword, newPassword);
    }

    public static void reqFWUpgrade(String filePath, String version, String macAddress) {
        // The service gets the file path, not a File.
        if (mService != null) mService.reqFWUpgrade(filePath, version, macAddress);
    }

    public static void reqSuspendFWUpgrade(String macAddress) {
        if (mService != null) mService.reqSuspendFWUpgrade(macAddress);
    }

    public static void reqOfflineNoteList(String macAddress) {
        if (mService != null) mService.reqOfflineNoteList(macAddress);
    }

    public static void reqOfflineDataWithIds(String macAddress, int sectionId, int ownerId, int noteId) {
        if (mService != null) mService.reqOfflineDataWithIds(macAddress, sectionId, ownerId, noteId);
    }
}
