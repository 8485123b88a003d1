package com.cyralix.mbs.arm;

import com.cyralix.utils.ProjectUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.resources.IProject;

/***
 * Target settings of an ARM project, read from the toolchain options of its active configuration.
 */
public class TargetBuildInfo {

	private final String optionPrefix;

	public TargetBuildInfo() {
		this("com.cyralix.mbs.arm.option.");
	}

	protected TargetBuildInfo(String optionPrefix) {
		this.optionPrefix = optionPrefix;
	}

	public String getTargetMcuPartNo(IProject project) {
		return getOptionValue(project, "target.mcu");
	}

	public String getTargetMcuCoreType(IProject project) {
		return getOptionValue(project, "target.core");
	}

	public String getToolChainPath(IProject project) {
		return getOptionValue(project, "toolchain.path");
	}

	public String getToolChainPrefix(IProject project) {
		return getOptionValue(project, "toolchain.prefix");
	}

	/**
	 * The option holds hex text such as 0x08000000. Returns 0 when it is absent.
	 */
	public long getCodePositon(IProject project) {
		String position = getOptionValue(project, "target.codeposition");
		if (position == null)
			return 0;
		return Long.decode(position.trim());
	}

	public String getLdFileName(IProject project) {
		return getOptionValue(project, "linker.script");
	}

	// Returns null when the project has no configuration or the option is absent
	private String getOptionValue(IProject project, String optionId) {
		IConfiguration cfg = ProjectUtils.getActiveConfigurationsForProject(project);
		if (cfg == null)
			return null;
		IOption option = cfg.getToolChain().getOptionBySuperClassId(optionPrefix + optionId);
		if (option == null)
			return null;
		return (String) option.getValue();
	}
}
