/*
 * Turns each raw packet read from an app connection into an AppMsg and passes it back to the
 * owning AppConnectedThread, which posts it to the gateway's Handler. A packet is one read chunk:
 * the first byte is the request code and the rest is content. Depending on the code, the content
 * is a bare MAC address, a MAC plus one value byte, or a fixed binary layout converted into a JSON
 * object. The connect request also records the protocol version and SPP flag in this processor's
 * fields.
 */
package kr.dravevel.pengateway.comm;

import java.nio.ByteBuffer;

import kr.dravevel.pengateway.utils.ByteConverter;
import kr.dravevel.pengateway.utils.PGLog;
import kr.dravevel.sdk.pen.bluetooth.BTLEAdt;

import org.json.JSONException;
import org.json.JSONObject;

public class AppCommProcessor {
    private AppCommHandler.AppConnectedThread mThread;
    /**
     * Both fields are set only by the connect request (code 24) and last as long as this
     * connection's processor.
     */
    private int ag_protocol_version = 0;
    private boolean isSPP = true;

    public AppCommProcessor(AppCommHandler.AppConnectedThread aThread) {
        mThread = aThread;
    }

    /**
     * aData is the thread's reused read buffer, so the content is copied out before the next read
     * overwrites it. For example, size 7 gives code aData[0] and 6 content bytes, while a one-byte
     * packet yields null content.
     */
    public void fill(byte[] aData, int aSize) {
        int code = aData[0] & 0xff;
        byte[] content = null;
        // = 1, because first byte is a byte-code.
        if(aSize > 1) {
            content = new byte[aSize-1];
            System.arraycopy(aData, 1, content, 0, content.length);
        }
        parsePacket(code, content);
    }

    private void parsePacket(int aCode, byte[] aContent) {
        // Codes not listed here are only logged; nothing is posted for them.
        switch (aCode) {
            case 66:
                AppMsg msg;
                msg = new AppMsg(aCode);
                // With no content, the code 66 message carries null content.
                if(aContent != null) {
                    msg.setContentByString(ByteConverter.convertMacAddressToString(aContent));
                }
                mThread.onCreateMsg(msg);
                break;
            case 25:
            case 36:
                AppMsg msg2 = new AppMsg(aCode);
                msg2.setContentByString(ByteConverter.convertMacAddressToString(aContent));
                mThread.onCreateMsg(msg2);
                break;
            case 33:
            case 34:
            case 35:
            case 37:
            case 38:
            case 85:
                // 6 bytes MAC address followed by one byte value
                AppMsg msg3 = new AppMsg(aCode);
                // The value byte is read unsigned and appended after an underscore; for example, a
                // value byte of 0x80 gives the MAC string followed by "_128".
                int tValue = aContent[6] & 0xFF;
                byte[] tMac = new byte[6];
                System.arraycopy(aContent, 0, tMac, 0, 6);
                msg3.setContentByString(ByteConverter.convertMacAddressToString(tMac) + "_" + tValue);
                mThread.onCreateMsg(msg3);
                break;
            case 64:
                PGLog.d("[AppCommProcessor] offline data request.");

                // Fixed big-endian layout (ByteBuffer's default): section, owner and note as
                // shorts (6 bytes), then start and end times as longs (16 bytes), 22 bytes in all.
                ByteBuffer buff = ByteBuffer.wrap(aContent);
                short section = buff.getShort();
                short owner = buff.getShort();
                short note = buff.getShort();
                long startTime = buff.getLong();
                long endTime = buff.getLong();
                String mac = null;
                // An optional 6-byte MAC follows; it is read only when the content is longer than
                // 23 bytes, otherwise mac_address is stored as JSON null.
                if(aContent.length > 23) {
                    byte[] macByte = new byte[6];
                    buff.get(macByte);
                    mac = ByteConverter.convertMacAddressToString(macByte);
                }

                JSONObject object = new JSONObject();

                try {
                    object.put("section_id", section).put("owner_id", owner).put("note_id", note).put("start_ts", startTime).put("end_ts", endTime);
                    if (mac != null) {
                        object.put("mac_address", mac);
                    } else {
                        object.put("mac_address", JSONObject.NULL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AppMsg offlineMsg = new AppMsg(aCode, object);
                mThread.onCreateMsg(offlineMsg);
                break;
            case 26:
                PGLog.i("[AppCommProcessor] pen list.");
                AppMsg msg5 = new AppMsg(aCode);
                mThread.onCreateMsg(msg5);
                break;
            case 112:
                PGLog.d("[AppCommProcessor] fw upgrade request.");
                AppMsg upgradeMsg = null;
                // Layout: a big-endian int path length, the path bytes, an int version length, the
                // version bytes, then an optional 6-byte MAC; a length of 0 or less leaves that
                // string null.
                ByteBuffer buff2 = ByteBuffer.wrap(aContent);
                int path_size = buff2.getInt();
                String path = null;
                if(path_size > 0) {
                    byte[] pathByte = new byte[path_size];
                    buff2.get(pathByte);
                    // Strings are decoded with the platform default charset.
                    path = new String(pathByte);
                }
                int ver_size = buff2.getInt();
                String version = null;
                if(ver_size > 0) {
                    byte[] verByte = new byte[ver_size];
                    buff2.get(verByte);
                    version = new String(verByte);
                }
                String mac2 = null;
                // The MAC is read only when the content holds all the preceding bytes plus 6; for
                // example, a 10-byte path and a 5-byte version need at least 4+10+4+5+6 = 29
                // bytes.
                if(aContent.length >= 4 + path_size + 4 + ver_size + 6) {
                    byte[] macByte = new byte[6];
                    buff2.get(macByte);
                    mac2 = ByteConverter.convertMacAddressToString(macByte);
                }

                JSONObject object2 = new JSONObject();
                try {
                    // Missing values are stored as JSON null, so all three keys are present.
                    object2.put("pen_fw_upgrade_path", path == null ? JSONObject.NULL : path).put("pen_fw_upgrade_version", version == null ? JSONObject.NULL : version ).put("mac_address", mac2 == null ? JSONObject.NULL : mac2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                upgradeMsg = new AppMsg(aCode, object2);
                mThread.onCreateMsg(upgradeMsg);
                break;
            case 113:
                PGLog.d("[AppCommProcessor] fw suspend upgrade request.");
                AppMsg msg6 = new AppMsg(aCode);
                msg6.setContentByString(ByteConverter.convertMacAddressToString(aContent));
                mThread.onCreateMsg(msg6);
                break;
            case 24:
                // Layout: protocol version byte, then a transport byte where 1 means SPP, then a
                // 6-byte MAC. When not SPP, an optional 6-byte SPP MAC may follow at offset 8, and
                // an optional UUID version byte at offset 14, where 0 selects VER_2 and anything
                // else VER_5.
                ag_protocol_version = aContent[0];
                isSPP = (aContent[1] == 0x01) ? true : false;

                byte[] tMac5 = new byte[6];
                System.arraycopy(aContent, 2, tMac5, 0, 6);
                String mac3 = ByteConverter.convertMacAddressToString(tMac5);
                JSONObject object3 = new JSONObject();
                try {
                    object3.put("mac_address", mac3);

                    if(!isSPP && aContent.length > 8) {
                        byte[] tSppMac = new byte[6];
                        System.arraycopy(aContent, 8, tSppMac, 0, 6);
                        String mac4 = ByteConverter.convertMacAddressToString(tSppMac);
                        object3.put("mac_spp_address", mac4);
                        if(aContent.length > 14) {
                            if(aContent[14] == 0x00)
                                object3.put("uuid_ver", BTLEAdt.UUID_VER.VER_2);
                            else
                                object3.put("uuid_ver", BTLEAdt.UUID_VER.VER_5);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AppMsg connectMsg = new AppMsg(aCode, object3);
                // The SPP flag travels as arg1 of the handler message, separately from the JSON
                // content.
                mThread.onCreateMsg(connectMsg, isSPP);
                break;
            default:
                PGLog.e("[AppCommProcessor] Unknown AppMsg Protocol.");
        }
    }
}
