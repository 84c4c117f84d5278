/*
 * Keeps one PenDevice per pen, found by MAC address, and passes the gateway's requests to it. One
 * process-wide instance holds the map, and getInstance gives it the listeners and context that
 * later connects hand to the SDK. connect and connectLe open an entry if there is none; every
 * other call looks an entry up and does nothing without one. disconnect keeps the entry while
 * removeCollection drops it. The map is guarded by the instance lock, but the calls into a
 * PenDevice run outside that lock.
 */
package kr.dravevel.pengateway.bluetooth;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.dravevel.pengateway.utils.PGLog;
import kr.dravevel.sdk.pen.bluetooth.BTLEAdt;
import kr.dravevel.sdk.pen.bluetooth.PenDevice;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.pen.penmsg.IPenDotListener;
import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;

import org.json.JSONArray;

/**
 * Keeps one SDK connection per pen MAC address and hands PenGateService's requests to that pen; what the
 * pens answer reaches the service's message and dot listeners.
 */
public class BluetoothConnectionHandler {

    /**
     * Created by the first getInstance and kept for the process, so pens opened by one service are
     * still in the map after that service is destroyed.
     */
    private static BluetoothConnectionHandler instance;

    private IPenMsgListener mMsgListener;
    private IPenDotListener mDotListener;
    private Context mContext;
    /**
     * LinkedHashMap keeps the order in which entries were opened, and getConnectedMacAddresses
     * reports pens in that order.
     */
    private final Map<String, PenDevice> mConnections = new LinkedHashMap<>();

    public static synchronized BluetoothConnectionHandler getInstance(IPenMsgListener msgListener, IPenDotListener dotListener, Context context) {
        if (instance == null) {
            instance = new BluetoothConnectionHandler();
        }
        // Each call replaces the listeners and context of the shared instance; a connect passes
        // the values current at that moment, so pens connected earlier were given the older ones.
        instance.mMsgListener = msgListener;
        instance.mDotListener = dotListener;
        instance.mContext = context;
        return instance;
    }

    private static String key(String macAddress) {
        // A fixed locale makes the lower-case and upper-case forms of one address find the same
        // entry whatever the device language; a null address throws here, so open and
        // removeCollection need a non-null one.
        return macAddress.toUpperCase(Locale.US);
    }

    /** The connection to that pen, opened if there is none. */
    private synchronized PenDevice open(String macAddress) {
        // A miss gets the device from PenDevice.get and stores it under the macAddress that device
        // reports, not under the key used for the lookup.
        PenDevice pen = mConnections.get(key(macAddress));
        if (pen == null) {
            pen = PenDevice.get(macAddress);
            mConnections.put(pen.macAddress, pen);
        }
        return pen;
    }

    /** The open connection to that pen, or null. */
    private synchronized PenDevice pen(String macAddress) {
        // Null gives null before key is reached, so every req method turns a null address into a
        // no-op.
        return macAddress == null ? null : mConnections.get(key(macAddress));
    }

    public void connect(String macAddress) {
        PGLog.d("[BluetoothConnectionHandler] connect " + macAddress);
        // A connect to an unknown pen creates its entry, and only removeCollection takes it out
        // again, whatever becomes of the connection.
        open(macAddress).connect(mContext, mMsgListener, mDotListener);
    }

    public void connectLe(String address, String sppAddress) {
        // Without a given UUID version the LE connection uses VER_2.
        connectLe(address, sppAddress, BTLEAdt.UUID_VER.VER_2);
    }

    public void connectLe(String address, String sppAddress, BTLEAdt.UUID_VER uuidVer) {
        PGLog.d("[BluetoothConnectionHandler] connect LE " + address + " (" + sppAddress + ", " + uuidVer + ")");
        // The entry is keyed by the SPP address and the LE address only reaches the log, so later
        // calls for this pen must use sppAddress.
        open(sppAddress).connectLe(mContext, mMsgListener, mDotListener, uuidVer);
    }

    public void disconnect(String macAddress) {
        PenDevice pen = pen(macAddress);
        // The entry stays in the map after disconnecting, so isConnected and the req methods still
        // find it.
        if (pen != null) pen.disconnect();
    }

    public synchronized void removeCollection(String macAddress) {
        // Drops the entry without disconnecting the pen.
        mConnections.remove(key(macAddress));
    }

    public boolean isConnected(String macAddress) {
        PenDevice pen = pen(macAddress);
        return pen != null && pen.isConnected();
    }

    /**
     * The connected addresses are copied under the lock, so a caller can go through the array (for
     * example, disconnecting each pen) while the map changes.
     */
    public synchronized String[] getConnectedMacAddresses() {
        List<String> connected = new ArrayList<>();
        for (PenDevice pen : mConnections.values()) {
            if (pen.isConnected()) connected.add(pen.macAddress);
        }
        return connected.toArray(new String[0]);
    }

    /** The connected pens' MAC addresses as a JSON array. */
    public String getConnectedDeviceJSONString() {
        // No entries, or no connected pen, give "[]".
        JSONArray array = new JSONArray();
        for (String macAddress : getConnectedMacAddresses()) {
            array.put(macAddress);
        }
        return array.toString();
    }

    public String getConnectSubName(String macAddress) {
        PenDevice pen = pen(macAddress);
        // Null both for an unknown pen and for a known pen that is not connected;
        // getConnectPenType instead reads the type of a disconnected entry too and gives 0 only
        // when there is no entry.
        return pen != null && pen.isConnected() ? pen.subName : null;
    }

    public int getConnectPenType(String macAddress) {
        PenDevice pen = pen(macAddress);
        return pen != null ? pen.penType : 0;
    }

    public void reqAddUsingNoteAll(String macAddress) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqAddUsingNoteAll();
    }

    public void setAllowOfflineData(String macAddress, boolean allow) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.setAllowOfflineData(allow);
    }

    public void reqReadFirmSetting(String macAddress) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqReadFirmSetting();
    }

    public void reqWriteFirmSettingPenTip(String macAddress, boolean use, int penTipView, int penTipViewAngle, int penTipSensitivity, int penTipX, int penTipY) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqWriteFirmSettingPenTip(use, penTipView, penTipViewAngle, penTipSensitivity, penTipX, penTipY);
    }

    public void reqPenStatus(String macAddress) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqPenStatus();
    }

    public void reqAutoPowerSetupOnOff(String macAddress, boolean onoff) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqAutoPowerSetupOnOff(onoff);
    }

    public void reqPenBeepSetup(String macAddress, boolean onoff) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqPenBeepSetup(onoff);
    }

    public void reqSetAutoShutdownTime(String macAddress, short minutes) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqSetAutoShutdownTime(minutes);
    }

    public void reqSetPenSensitivity(String macAddress, short level) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqSetPenSensitivity(level);
    }

    public void reqForceCalibrate(String macAddress) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqForceCalibrate();
    }

    public void reqHoverModeOnOff(String macAddress, boolean onoff) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqHoverModeOnOff(onoff);
    }

    public void reqSetupPenCapOnOff(String macAddress, boolean onoff) throws ProtocolNotSupportedException {
        PenDevice pen = pen(macAddress);
        // Unlike the other req methods, this one lets the pen's ProtocolNotSupportedException
        // reach the caller.
        if (pen != null) pen.reqSetupPenCapOnOff(onoff);
    }

    public void reqSameDotSkip(String macAddress, boolean onoff) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqSameDotSkip(onoff);
    }

    public void reqSetUpPassword(String macAddress, String oldPassword, String newPassword) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.setUpPassword(oldPassword, newPassword);
    }

    public void reqInputPassword(String macAddress, String password) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.inputPassword(password);
    }

    /**
     * The file and version come before the MAC address, unlike the other methods, which take the
     * address first.
     */
    public void reqPenFWUpgrade(File file, String version, String macAddress) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqPenFWUpgrade(file, version);
    }

    public void reqSuspendPenFWUpgrade(String macAddress) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqSuspendPenFWUpgrade();
    }

    public void reqOfflineDataList(String macAddress) {
        PenDevice pen = pen(macAddress);
        if (pen != null) pen.reqOfflineDataList();
    }

    public void reqOfflineData(String macAddress, int sectionId, int ownerId, int noteId) {
        PenDevice pen = pen(macAddress);
        // The three ids pick one offline note and go to the pen unchecked.
        if (pen != null) pen.reqOfflineData(sectionId, ownerId, noteId);
    }
}
