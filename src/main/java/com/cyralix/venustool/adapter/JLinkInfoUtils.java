package com.cyralix.venustool.adapter;

import com.cyralix.venustool.baseinfo.MCUSeletorInfo;
import com.cyralix.venustool.mcuxmlinfo.McuFactory;

/***
 * J-Link names of the MCUs.
 */
public class JLinkInfoUtils {

	/**
	 * The J-Link device name of a listed MCU, else the part number itself.
	 */
	public static String getJLinkPartNum(String partNo) {
		MCUSeletorInfo info = McuFactory.getSeletorInfoByPartNo(1, partNo);
		if (info == null || info.getMcuObj().getAttribute("jlink").isEmpty())
			return partNo;
		return info.getMcuObj().getAttribute("jlink");
	}
}
