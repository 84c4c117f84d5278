package kr.dravevel.sdk.pen.penmsg;

/**
 * Stand-in for the pen SDK's message callback (the maker's SDK is not served).
 */
public interface IPenMsgListener {
    void onReceiveMessage(String sectionOwnerId, PenMsg msg);
}
