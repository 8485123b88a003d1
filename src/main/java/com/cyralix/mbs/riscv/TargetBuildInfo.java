package com.cyralix.mbs.riscv;

/***
 * Target settings of a RISC-V project: the ARM options under the RISC-V option ids.
 */
public class TargetBuildInfo extends com.cyralix.mbs.arm.TargetBuildInfo {

	public TargetBuildInfo() {
		super("com.cyralix.mbs.riscv.option.");
	}
}
