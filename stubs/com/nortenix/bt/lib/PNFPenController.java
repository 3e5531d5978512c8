/*
 * Stand-in for a pen device's SDK (Equil (com.nortenix)): no device is reached here, and none reports itself
 * connected. The three Handlers that SetRetObj* register are kept: a caller standing in for the pen sends its messages through them. The model and firmware numbers are those set by setVersion, 0 until then.
 */
package com.nortenix.bt.lib;

import android.os.Handler;

public class PNFPenController {

	private Handler penHandler;
	private Handler envHandler;
	private Handler msgHandler;
	private int modelCode;
	private int mcu1;
	private int mcu2;
	private int hwVersion;

	public void SetRetObj(Handler handler) {
		penHandler = handler;
	}

	public void SetRetObjForEnv(Handler handler) {
		envHandler = handler;
	}

	public void SetRetObjForMsg(Handler handler) {
		msgHandler = handler;
	}

	public Handler getPenHandler() {
		return penHandler;
	}

	public Handler getEnvHandler() {
		return envHandler;
	}

	public Handler getMsgHandler() {
		return msgHandler;
	}

	public void setVersion(int modelCode, int mcu1, int mcu2, int hwVersion) {
		this.modelCode = modelCode;
		this.mcu1 = mcu1;
		this.mcu2 = mcu2;
		this.hwVersion = hwVersion;
	}

	public int getModelCode() {
		return modelCode;
	}

	public int getMCU1() {
		return mcu1;
	}

	public int getMCU2() {
		return mcu2;
	}

	public int getHWVersion() {
		return hwVersion;
	}
}
