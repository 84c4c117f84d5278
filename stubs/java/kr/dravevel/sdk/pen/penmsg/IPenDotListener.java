package kr.dravevel.sdk.pen.penmsg;

import kr.dravevel.sdk.ink.structure.Dot;

/**
 * Stand-in for the pen SDK's dot callback (the maker's SDK is not served).
 */
public interface IPenDotListener {
    void onReceiveDot(String sectionOwnerId, Dot dot);
}
