package com.cyralix.venustool.mcuxmlinfo;

import com.cyralix.venustool.TargetOSInfo;
import com.cyralix.venustool.baseinfo.MCUSeletorInfo;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/***
 * Install folders of the IDE's tools, and the MCUs of mcus.xml with their device files.
 */
public class McuFactory {

	/**
	 * The IDE's install folder, given by the launcher as a file: URL or a plain path. It ends with a
	 * separator.
	 */
	public static String getLibPath() {
		String installArea = System.getProperty("osgi.install.area", "");
		if (installArea.startsWith("file:"))
			installArea = installArea.substring("file:".length());
		return new File(installArea).getAbsolutePath() + File.separator;
	}

	public static String getJLinkToolsPath() {
		return getLibPath();
	}

	public static String getGdLinkToolsPath() {
		return getLibPath();
	}

	public static String getToolsPath(String toolName) {
		return getLibPath();
	}

	public static String getDLLAndSOPath() {
		return getLibPath() + "lib" + File.separator + "GDLinkDLL" + File.separator + "GDLinkOP."
				+ (TargetOSInfo.isWindows() ? "dll" : "so");
	}

	/**
	 * Returns null when the part number is not listed.
	 */
	public static MCUSeletorInfo getSeletorInfoByPartNo(int projectType, String partNo) {
		try {
			NodeList mcus = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(McuFactory.class.getResourceAsStream("mcus.xml")).getElementsByTagName("mcu");
			for (int i = 0; i < mcus.getLength(); i++) {
				Element mcu = (Element) mcus.item(i);
				if (mcu.getAttribute("partNo").equals(partNo))
					return new MCUSeletorInfo(mcu);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Names of the MCU's device files of one type, such as svd or ld
	public static ArrayList<String> getFileParaList(String fileType, Element mcu) {
		ArrayList<String> files = new ArrayList<String>();
		NodeList fileNodes = mcu.getElementsByTagName("file");
		for (int i = 0; i < fileNodes.getLength(); i++) {
			Element file = (Element) fileNodes.item(i);
			if (file.getAttribute("type").equals(fileType))
				files.add(file.getTextContent().trim());
		}
		return files;
	}
}
