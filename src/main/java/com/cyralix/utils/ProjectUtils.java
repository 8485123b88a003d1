package com.cyralix.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

/***
 * Build configuration and files of a project.
 */
public class ProjectUtils {

	/**
	 * Returns null when the project has no build info.
	 */
	public static IConfiguration getActiveConfigurationsForProject(IProject project) {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		if (info == null)
			return null;
		return info.getDefaultConfiguration();
	}

	// Paths of the .gdc files in the project folder
	public static List<String> getGDCList(IProject project) {
		List<String> gdcList = new ArrayList<String>();
		File[] files = project.getLocation().toFile().listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".gdc"))
					gdcList.add(file.getAbsolutePath());
			}
		}
		return gdcList;
	}
}
