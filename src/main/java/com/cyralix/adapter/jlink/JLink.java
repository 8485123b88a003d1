/*
 * Binds the GDJLinkOP native library through JNA, offering a smaller set of init, connect, erase,
 * download and CPU-control calls than the GD-Link binding.
 */
package com.cyralix.adapter.jlink;

import com.cyralix.venustool.TargetOSInfo;
import com.cyralix.venustool.mcuxmlinfo.McuFactory;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;

public interface JLink extends Library {

	/**
	 * The path is built when the interface is first used: it ends in .dll on Windows, .so on
	 * Linux, and a bare dot on any other system.
	 */
	JLink INSTANCE = Native.loadLibrary(
			McuFactory.getLibPath() + "lib" + File.separator + "JLinkDLL" + File.separator + "GDJLinkOP."
					+ (TargetOSInfo.isWindows() ? "dll" : (TargetOSInfo.isLinux() ? "so" : "")),
			JLink.class);

	Boolean GDJLinkOP_Init();

	Boolean GDJLinkOP_UnInit();

	Boolean GDJLinkOP_SetInterface(int interfaceType);

	Boolean GDJLinkOP_SetSpeed(int speed);

	Boolean GDJLinkOP_Connect(String mcuPartNo);

	Boolean GDJLinkOP_DisConnect();

	Boolean GDJLinkOP_EraseChip();

	long GDJLinkOP_GetMcuID();

	Boolean GDJLinkOP_Download(byte[] pData, long DownloadAddress, long DataLenght);

	Boolean GDJLinkOP_ResetCPU();

	Boolean GDJLinkOP_RunCPU();

	Boolean GDJLinkOP_HaltCPU();

	Boolean GDJLinkOP_SetPC(long addr);

	Boolean GDJLinkOP_SetMSP(long addr);
}
