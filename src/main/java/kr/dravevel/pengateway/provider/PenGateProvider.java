/*
 * Keeps pen registrations, passwords and a host/key pair in the private SharedPreferences file
 * PenInfo. ready must run before any other method, because it opens the static setting and editor
 * that every other method uses. Later calls to ready leave them unchanged. Each registered pen is
 * one entry keyed by its MAC address, so registration and password live in the same entry.
 */
package kr.dravevel.pengateway.provider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

import kr.dravevel.pengateway.utils.PGLog;

public class PenGateProvider {

    //******************************************************************************
    // member
    //******************************************************************************
    private static SharedPreferences setting;
    private static SharedPreferences.Editor editor;


    //******************************************************************************
    // constructor
    //******************************************************************************
    private PenGateProvider( Context context ) {
        if (setting == null) {
            PGLog.d("[PenGateProvider] Open the setting.");
            setting = context.getSharedPreferences( "PenInfo", Context.MODE_PRIVATE );
            editor = setting.edit();
        }
    }


    //******************************************************************************
    // open, close
    //******************************************************************************
    public static synchronized void ready( Context context ) {
        new PenGateProvider( context );
    }

    /**
     * Only logs; the preferences stay open and usable afterwards.
     */
    public static void close() {
        if (setting != null) {
            PGLog.d("[PenGateProvider] Close the setting.");
        }
    }


    //******************************************************************************
    // add user methods
    //******************************************************************************
    public static long insertPenMacAddress( String strMacAddress ) {
        PGLog.d("insertPenMacAddress: '" + strMacAddress + "'");
        editor.putString( strMacAddress, strMacAddress);
        // commit writes synchronously; the method returns 0 whatever commit reports.
        editor.commit();
        return 0;
    }

    public static long insertKey( String host, String key ) {
        editor.putString("Key_host", host);
        editor.putString("Validation_key", key);
        editor.commit();
        PGLog.d("inserted key id:");
        return 0;
    }


    //******************************************************************************
    // get user methods
    //******************************************************************************
    public static ArrayList<String> getActivePenAddress() {

        ArrayList<String> penAddresses = new ArrayList<>();

        Map<String, ?> keys = setting.getAll();

        for(Map.Entry<String, ?> entry : keys.entrySet()) {
            // Filtering keys by this prefix keeps Key_host and Validation_key out of the list. A
            // pen qualifies whatever its value, so changing its password leaves it listed.
            if (entry.getKey().startsWith("9C:7B:D2"))
                penAddresses.add(entry.getKey());
        }

        return penAddresses;
    }


    //******************************************************************************
    // deactivate user methods
    //******************************************************************************
    public static void deActivatePen( String strMacAddress ) {
        PGLog.d("deActivate Pen: '" + strMacAddress + "'");
        // Removing the key drops the registration and the password together.
        editor.remove(strMacAddress);
        editor.commit();
    }

    public static void changePassword(String penMacAddress, String password){
        editor.putString(penMacAddress, password);
        editor.commit();
    }

    public static String getPassword(String penMacAddress ){
        // Registering stores the MAC address under the same key: until a password is set, there is none.
        String password = setting.getString(penMacAddress, "0000");
        // For a pen with MAC M, registering stores M under M, so this returns "0000". After
        // changePassword(M, "1234") it returns "1234", and an unknown key also gives "0000".
        return password.equals(penMacAddress) ? "0000" : password;
    }
}
