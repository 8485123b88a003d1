package com.cyralix.venustool.baseinfo;

import org.w3c.dom.Element;

/***
 * The MCU selected for a project: its entry of the MCU list, or null when none is selected.
 */
public class MCUSeletorInfo {

	private Element mcuObj;

	public MCUSeletorInfo(Element mcuObj) {
		this.mcuObj = mcuObj;
	}

	public Element getMcuObj() {
		return mcuObj;
	}
}
