/*
 * Stand-in for a pen device's SDK (PenGenerations): no device is reached here, and none reports itself
 * connected. What a pen streams to its listener.
 */
package com.pengenerations.sdk.pen;

public interface OnPenStreamListener {

	int onPendown(byte nSeq);

	int onPenup(byte nSeq);

	int onNoCoord(short nTimeStamp, byte nSeq);

	int onNewSession(long nTimeStamp, short nVid, short nPid, String szMacAddr, String szName, int nProtocolVer);

	int onNewSession(long nTimeStamp, short nVid, short nPid, String szMacAddr, String szName);

	int onDisconnected();

	int onCoord(long nTimeStamp, long ullPageAddress, short nX, short nY, byte nForce, byte nSeq, boolean bOverlay);
}
