package com.cyralix.venustool.xmlparse;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/***
 * Renamed part numbers, listed in cpnchange.xml as old and new number.
 */
public class CPNChangeXmlParse {

	/**
	 * Maps an old part number to its new one, or a new one to its old one when reverse is true. Any
	 * other part number is returned unchanged.
	 */
	public static String getNewCPN(String partNo, boolean reverse) {
		try {
			NodeList cpns = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(CPNChangeXmlParse.class.getResourceAsStream("cpnchange.xml")).getElementsByTagName("cpn");
			for (int i = 0; i < cpns.getLength(); i++) {
				Element cpn = (Element) cpns.item(i);
				if (cpn.getAttribute(reverse ? "new" : "old").equals(partNo))
					return cpn.getAttribute(reverse ? "old" : "new");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return partNo;
	}
}
