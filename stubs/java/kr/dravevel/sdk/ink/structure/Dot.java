package kr.dravevel.sdk.ink.structure;

/**
 * Stand-in for the pen SDK's dot (the maker's SDK is not served): one point a pen writes on a page.
 */
public class Dot {
    public int sectionId, ownerId, noteId, pageId;
    public float x, y;
    public int force;
    public int dotType;
    public int color;
    public long timestamp;
}
