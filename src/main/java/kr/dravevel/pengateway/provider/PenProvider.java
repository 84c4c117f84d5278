/*
 * Holds pen and firmware state in static fields shared across the app. Registrations and passwords
 * are handed to PenGateProvider's preferences, while the settings, firmware versions, server check
 * result and download id live only in memory. FirmUpgradeCheckAsyncTask writes the server version,
 * location, size and check time. DownloadFirmThread reads the download id.
 */
package kr.dravevel.pengateway.provider;

import java.util.ArrayList;
import java.util.HashMap;

import kr.dravevel.pengateway.utils.PGLog;

public class PenProvider {
    /**
     * An empty value means no pen is current, and the firmware check then skips reading the pen's
     * version.
     */
    public static String currentMacAddress = "";

    public static ArrayList<String> getRegisteredPen() {
        ArrayList<String> result = PenGateProvider.getActivePenAddress();
        PGLog.d("pen list size: " + result.size());
        return result;
    }

    public static void addRegisteredPen(String macAddress) {
        PenGateProvider.insertPenMacAddress(macAddress);
    }

    public static void unRegisterPen(String macAddress) {
        PenGateProvider.deActivatePen(macAddress);
    }

    public static int getAutoPowerOff() {
        return pen_auto_off_time;
    }

    private static int pen_auto_off_time;

    public static String getPenPassword(String mac) {
        return PenGateProvider.getPassword(mac);
    }

    public static int getForce() {
        return pen_sensitivity;
    }


    public static String getPenFWVersion() {
        // Looks up the version reported for the current pen. A pen with no report falls back to
        // pen_fw_version, which nothing here changes from "0000".
        String version = pen_fw_versions.get(currentMacAddress);
        return version != null ? version : pen_fw_version;
    }

    /** Firmware versions that the pens report, by MAC address. */
    private static HashMap<String, String> pen_fw_versions = new HashMap<>();

    public static void setPenFWVersion(String mac, String version) {
        pen_fw_versions.put(mac, version);
    }

    public static void setAutoPowerOff(int time) {
        pen_auto_off_time = time;
    }

    public static void setForce(int force) {
        pen_sensitivity = force;
    }

    private static int pen_sensitivity;

    private static String pen_fw_version = "0000";
    /**
     * Stays "0000" until a check finds both versions, and returns to "0000" after a check that
     * does not.
     */
    private static String pen_fw_server_version = "0000";
    private static String fw_location = "";

    public static void setFWLocation(String fw_location) {
        PenProvider.fw_location = fw_location;
    }

    public static void setServerFWVersion(String pen_fw_server_version) {
        PGLog.i("[PenProvider] setServerFWVersion:: server version: " + pen_fw_server_version);
        PenProvider.pen_fw_server_version = pen_fw_server_version;
    }

    public static void setFWSize(int fw_size) {
        PenProvider.fw_size = fw_size;
    }

    public static void setFWCheckTime(long fw_time) {
        PenProvider.fw_time = fw_time;
    }

    private static int fw_size = 0;
    /**
     * 0 means no successful check; otherwise it holds the epoch milliseconds of the latest check.
     */
    private static long fw_time = 0;

    public static long getDownloadID_FW() {
        return download_id;
    }

    /**
     * -1 means no firmware download is recorded, and DownloadFirmThread skips its query while the
     * id is -1.
     */
    private static long download_id = -1;

    public static long getFWCheckTime() {
        return fw_time;
    }

    public static String getServerFWVersion() {
        return pen_fw_server_version;
    }

    public static String getFWLocation() {
        return fw_location;
    }

    public static int getFWSize() {
        return fw_size;
    }

    public static void setDownloadID_FW(long download_id) {
        PenProvider.download_id = download_id;
    }
}
