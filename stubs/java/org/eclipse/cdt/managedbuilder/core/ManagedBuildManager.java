/*
 * Stand-in for CDT's managed build manager, which no registry serves: reads the build settings
 * from the project's .cproject file. The first toolChain element gives the toolchain id, and its
 * option elements give the option values by superclass id.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IResource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManagedBuildManager {

	/**
	 * Returns null when the project has no readable .cproject.
	 */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		File cproject = new File(resource.getLocation().toFile(), ".cproject");
		if (!cproject.isFile())
			return null;
		Element toolChain;
		try {
			toolChain = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cproject)
					.getElementsByTagName("toolChain").item(0);
		} catch (Exception e) {
			return null;
		}
		IToolChain chain = new IToolChain() {
			@Override
			public String getId() {
				return toolChain.getAttribute("id");
			}

			@Override
			public IOption getOptionBySuperClassId(String superClassId) {
				NodeList options = toolChain.getElementsByTagName("option");
				for (int i = 0; i < options.getLength(); i++) {
					Element option = (Element) options.item(i);
					if (option.getAttribute("superClass").equals(superClassId))
						return () -> option.getAttribute("value");
				}
				return null;
			}
		};
		return () -> () -> chain;
	}
}
