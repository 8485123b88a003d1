package com.cyralix.venustool;

import com.cyralix.venustool.baseinfo.MCUSeletorInfo;

/***
 * The IDE's current selection. It starts with no MCU selected.
 */
public class GlobalSelectInfo {

	private static final GlobalSelectInfo instance = new GlobalSelectInfo();

	private MCUSeletorInfo mcuSeletorInfo = new MCUSeletorInfo(null);

	public static GlobalSelectInfo getInstance() {
		return instance;
	}

	public MCUSeletorInfo getMcuSeletorInfo() {
		return mcuSeletorInfo;
	}
}
