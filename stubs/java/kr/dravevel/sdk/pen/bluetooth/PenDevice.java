package kr.dravevel.sdk.pen.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.pen.filter.Fdot;
import kr.dravevel.sdk.pen.penmsg.IPenDotListener;
import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;
import kr.dravevel.sdk.pen.penmsg.PenMsg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the pen SDK's connection to a smart pen and for the pen itself (the maker's SDK is not
 * served, and there is no pen here). Each pen is kept by MAC address as state; every request is answered
 * with the SDK's PenMsg types, computed from that state and the request, on the main looper as the SDK's
 * callbacks arrive. writeDot is the entry that makes a pen write: a connected pen sends the dot at once,
 * any other keeps it as offline data.
 */
public class PenDevice {
    private static final Map<String, PenDevice> PENS = new HashMap<>();
    /** Dots a pen's memory holds. */
    private static final int MEMORY_DOTS = 1000;
    private static final long STEP_MS = 100;

    public static synchronized PenDevice get(String macAddress) {
        String key = macAddress.toUpperCase(Locale.US);
        PenDevice pen = PENS.get(key);
        if (pen == null) {
            pen = new PenDevice(key);
            PENS.put(key, pen);
        }
        return pen;
    }

    /** The pen at macAddress writes one dot. */
    public static void writeDot(String macAddress, int sectionId, int ownerId, int noteId, int pageId, float x, float y, int force) {
        get(macAddress).write(sectionId, ownerId, noteId, pageId, x, y, force);
    }

    // The pen's state.
    public final String macAddress;
    public String password = "0000";
    public int retryCount = 0;
    public int resetCount = 10;
    public int battery = 90;
    public int forceMax = 255;
    public boolean autoPower = true;
    public boolean beep = true;
    public boolean hover = false;
    public boolean sameDotSkip = true;
    public boolean hasCap = false;
    public boolean capOn = false;
    public int autoOffTime = 20;
    public int sensitivity = 0;
    public String firmwareVersion = "1.10";
    public String subName = "F1xx";
    public int penType = 1;
    public BTLEAdt.UUID_VER uuidVersion = BTLEAdt.UUID_VER.VER_2;
    public int penTipX = 0, penTipY = 0, penTipView = 1, penTipViewAngle = 30, penTipSensitivity = 2;
    public boolean usePenTipConfig = false;
    public boolean allowOfflineData = true;
    /** Notes written while no app was connected: "section_owner_note" to their dots. */
    public final Map<String, List<Fdot>> offlineNotes = new LinkedHashMap<>();

    // The connection.
    private IPenMsgListener mMsgListener;
    private IPenDotListener mDotListener;
    private Context mContext;
    private boolean connected = false;
    private boolean authorized = false;
    private Runnable mUpgrade;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private PenDevice(String macAddress) {
        this.macAddress = macAddress;
    }

    private boolean isPen() {
        return macAddress.startsWith("9C:7B:D2");
    }

    public boolean isConnected() {
        return authorized;
    }

    private void send(final int type, final String content) {
        final IPenMsgListener listener = mMsgListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReceiveMessage(null, new PenMsg(macAddress, type, content));
                }
            }
        });
    }

    private static String json(Object... pairs) {
        JSONObject obj = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                obj.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return obj.toString();
    }

    // ---------------------------------------------------------------- connection

    /** Connects over SPP. */
    public void connect(Context context, IPenMsgListener msgListener, IPenDotListener dotListener) {
        mContext = context;
        mMsgListener = msgListener;
        mDotListener = dotListener;
        if (connected) return;
        send(1, null);
        if (!isPen()) {
            send(3, null);
            return;
        }
        connected = true;
        send(2, null);
        if (password.equals("0000")) {
            authorize();
        } else {
            send(81, json("retry_count", retryCount, "reset_count", resetCount));
        }
    }

    /** Connects over LE: the pen answers only on the UUID version of its LE service. */
    public void connectLe(Context context, IPenMsgListener msgListener, IPenDotListener dotListener, BTLEAdt.UUID_VER version) {
        if (version != uuidVersion) {
            mMsgListener = msgListener;
            send(1, null);
            send(3, null);
            return;
        }
        connect(context, msgListener, dotListener);
    }

    private void authorize() {
        authorized = true;
        retryCount = 0;
        send(5, null);
        send(16, firmwareVersion);
        send(17, status());
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        authorized = false;
        suspendUpgrade(false);
        send(4, null);
    }

    public void inputPassword(String input) {
        if (!connected || authorized) {
            return;
        }
        if (password.equals(input)) {
            authorize();
            return;
        }
        retryCount++;
        send(81, json("retry_count", retryCount, "reset_count", resetCount));
        if (retryCount >= resetCount) {
            // Out of tries, as it has just said: the pen erases its data and password.
            password = "0000";
            retryCount = 0;
            offlineNotes.clear();
        }
    }

    public void setUpPassword(String oldPassword, String newPassword) {
        if (!authorized) {
            return;
        }
        // A pen without a password takes a new one whatever old one is sent.
        if (password.equals("0000") || password.equals(oldPassword)) {
            password = newPassword;
            send(82, null);
        } else {
            send(83, null);
        }
    }

    // ---------------------------------------------------------------- status and settings

    private int usedMemory() {
        int dots = 0;
        for (List<Fdot> note : offlineNotes.values()) {
            dots += note.size();
        }
        return Math.min(100, dots * 100 / MEMORY_DOTS);
    }

    private String status() {
        return json("battery", battery, "used_memory", usedMemory(), "force_max", forceMax,
                "auto_power_onoff", autoPower, "beep", beep, "auto_power_off_time", autoOffTime,
                "hover_mode", hover, "sensitivity", sensitivity);
    }

    public void reqPenStatus() {
        if (authorized) send(17, status());
    }

    /** While a firmware transfer runs, the pen refuses settings. */
    private boolean isBusy() {
        return mUpgrade != null;
    }

    /** A switch setting: refused (19) while busy, else applied and answered with its own type. */
    private void applySetting(int answer, Runnable apply) {
        if (!authorized) return;
        if (isBusy()) {
            send(19, null);
            return;
        }
        apply.run();
        send(answer, null);
    }

    public void reqAutoPowerSetupOnOff(boolean on) {
        applySetting(18, () -> autoPower = on);
    }

    public void reqPenBeepSetup(boolean on) {
        applySetting(22, () -> beep = on);
    }

    public void reqSetupPenCapOnOff(boolean on) throws ProtocolNotSupportedException {
        if (!hasCap) {
            throw new ProtocolNotSupportedException("pen " + macAddress + " has no cap");
        }
        applySetting(23, () -> capOn = on);
    }

    public void reqSameDotSkip(boolean on) {
        applySetting(96, () -> sameDotSkip = on);
    }

    public void reqSetAutoShutdownTime(short minutes) {
        if (!authorized) return;
        boolean result = !isBusy() && minutes > 0;
        if (result) autoOffTime = minutes;
        send(20, json("result", result));
    }

    public void reqSetPenSensitivity(short level) {
        if (!authorized) return;
        boolean result = !isBusy() && level >= 0 && level <= 4;
        if (result) sensitivity = level;
        send(21, json("result", result));
    }

    public void reqHoverModeOnOff(boolean on) {
        if (!authorized) return;
        if (!isBusy()) hover = on;
        send(97, hover ? "1" : "0");
    }

    public void reqForceCalibrate() {
        if (!authorized) return;
        send(32, null);
        send(33, null);
    }

    public void reqAddUsingNoteAll() {
        if (authorized) send(26, null);
    }

    public void setAllowOfflineData(boolean allow) {
        allowOfflineData = allow;
    }

    public void reqReadFirmSetting() {
        if (!authorized) return;
        send(72, json("penTip_x", penTipX, "penTip_y", penTipY, "penTipView", penTipView,
                "penTipViewAngle", penTipViewAngle, "penTipSensitivity", penTipSensitivity,
                "isUsePenTipConfig", usePenTipConfig));
    }

    public void reqWriteFirmSettingPenTip(boolean use, int view, int viewAngle, int tipSensitivity, int x, int y) {
        if (!authorized) return;
        usePenTipConfig = use;
        penTipView = view;
        penTipViewAngle = viewAngle;
        penTipSensitivity = tipSensitivity;
        penTipX = x;
        penTipY = y;
    }

    // ---------------------------------------------------------------- firmware

    /** Takes the file in ten steps, reporting progress; the pen then restarts with that version. */
    public void reqPenFWUpgrade(File file, final String version) {
        if (!authorized) return;
        if (file == null || !file.isFile() || isBusy()) {
            send(36, null);
            return;
        }
        final long total = file.length();
        final long step = Math.max(1, (total + 9) / 10);
        mUpgrade = new Runnable() {
            long sent = 0;

            @Override
            public void run() {
                if (mUpgrade != this) return;
                sent = Math.min(total, sent + step);
                send(34, json("total_size", total, "sent_size", sent));
                if (sent < total) {
                    mHandler.postDelayed(this, STEP_MS);
                } else {
                    mUpgrade = null;
                    if (version != null) firmwareVersion = version;
                    send(35, null);
                    disconnect();
                }
            }
        };
        mHandler.postDelayed(mUpgrade, STEP_MS);
    }

    public void reqSuspendPenFWUpgrade() {
        suspendUpgrade(true);
    }

    private void suspendUpgrade(boolean report) {
        if (mUpgrade == null) return;
        mHandler.removeCallbacks(mUpgrade);
        mUpgrade = null;
        if (report) send(37, null);
    }

    // ---------------------------------------------------------------- dots and offline data

    private void write(int sectionId, int ownerId, int noteId, int pageId, float x, float y, int force) {
        final Fdot dot = new Fdot();
        dot.mac_address = macAddress;
        dot.sectionId = sectionId;
        dot.ownerId = ownerId;
        dot.noteId = noteId;
        dot.pageId = pageId;
        dot.x = x;
        dot.y = y;
        dot.force = Math.min(force, forceMax);
        dot.timestamp = System.currentTimeMillis();
        if (authorized) {
            final IPenDotListener listener = mDotListener;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReceiveDot(dot.sectionId + "_" + dot.ownerId, dot);
                }
            });
            return;
        }
        String key = sectionId + "_" + ownerId + "_" + noteId;
        List<Fdot> note = offlineNotes.get(key);
        if (note == null) {
            note = new ArrayList<>();
            offlineNotes.put(key, note);
        }
        note.add(dot);
    }

    public void reqOfflineDataList() {
        if (!authorized) return;
        JSONArray list = new JSONArray();
        try {
            for (String key : offlineNotes.keySet()) {
                String[] ids = key.split("_");
                list.put(new JSONObject().put("section_id", Integer.parseInt(ids[0]))
                        .put("owner_id", Integer.parseInt(ids[1])).put("note_id", Integer.parseInt(ids[2])));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(48, list.toString());
    }

    /** Sends one note's dots, writes them to a file of the app, and forgets them. */
    public void reqOfflineData(int sectionId, int ownerId, int noteId) {
        if (!authorized) return;
        String key = sectionId + "_" + ownerId + "_" + noteId;
        List<Fdot> note = offlineNotes.get(key);
        if (note == null) {
            send(52, null);
            return;
        }
        send(49, null);
        File folder = new File(mContext.getFilesDir(), "offline");
        folder.mkdirs();
        File file = new File(folder, macAddress.replace(":", "") + "_" + key + ".data");
        int total = note.size() * 46;
        try (FileOutputStream out = new FileOutputStream(file)) {
            int received = 0;
            for (Fdot dot : note) {
                out.write(dot.toByteArray());
                received += 46;
                if (received % 460 == 0 || received == total) send(50, json("total_size", total, "received_size", received));
            }
        } catch (IOException e) {
            send(52, null);
            return;
        }
        offlineNotes.remove(key);
        send(53, json("section_id", sectionId, "owner_id", ownerId, "note_id", noteId, "file_path", file.getAbsolutePath()));
        send(51, null);
    }
}
