package kr.dravevel.sdk.pen.filter;

import java.nio.ByteBuffer;

import kr.dravevel.sdk.ink.structure.Dot;

/**
 * Stand-in for the pen SDK's filtered dot (the maker's SDK is not served): a dot with the MAC address of
 * the pen that wrote it, and its 46-byte form.
 */
public class Fdot extends Dot {
    public String mac_address;
    public int tiltX, tiltY;

    /** section, owner, note, page, x, y, force, dot type, colour, timestamp, tilt x and y: 46 bytes. */
    public byte[] toByteArray() {
        ByteBuffer bb = ByteBuffer.allocate(46);
        bb.putInt(sectionId).putInt(ownerId).putInt(noteId).putInt(pageId);
        bb.putFloat(x).putFloat(y);
        bb.putInt(force).putInt(dotType).putInt(color);
        bb.putLong(timestamp);
        bb.put((byte) tiltX).put((byte) tiltY);
        return bb.array();
    }
}
