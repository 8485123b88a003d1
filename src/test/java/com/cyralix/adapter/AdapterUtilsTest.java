/*
 * Checks AdapterUtils against project folders that Ide.open turns into workspace projects, each
 * with its .cproject settings and .launch files. Every test opens its folders afresh, so the
 * project array follows the order of the folder arguments and the first folder's first launch file
 * becomes the active configuration. The checks cover toolchain options, linker scripts, launch
 * configurations, the MCU list, tool paths under the osgi.install.area folder and little-endian
 * byte reading. One test changes the static server path and clears it before it ends, because the
 * other tests expect the default paths.
 */
package com.cyralix.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyralix.adapter.jlink.JLinkOperation;

import host.Ide;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdapterUtilsTest {

	/**
	 * Shared with TargetAdapterTest through static imports; both paths are relative to the working
	 * folder of the test run.
	 */
	static final File BLINKY = new File("src/test/resources/workspace/blinky");
	static final File RVBLINK = new File("src/test/resources/workspace/rvblink");
	/**
	 * Key of the launch attribute that names the project a launch configuration belongs to.
	 */
	static final String PROJECT_ATTR = "org.eclipse.cdt.launch.PROJECT_ATTR";

	/**
	 * Gives each test new temporary folders, so folders such as "empty" never carry files over
	 * from another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void targetFactsComeFromTheToolchainOptions() throws Exception {
		// The empty folder has no .cproject, so ManagedBuildManager.getBuildInfo returns null and
		// every option lookup through ProjectUtils finds no configuration.
		IProject[] projects = Ide.open(BLINKY, RVBLINK, tmp.newFolder("empty"));

		assertEquals(TargetAdapter.MbsType.ARM, AdapterUtils.getToolChainType(projects[0]));
		assertEquals("/opt/arm-none-eabi/bin", AdapterUtils.getToolChainPath(projects[0]));
		assertEquals("arm-none-eabi-", AdapterUtils.getToolChainPrefix(projects[0]));
		assertEquals("GD32F303CC", AdapterUtils.getTargetMcuPartNo(projects[0]));
		assertEquals("cortex-m4", AdapterUtils.getTargetMcuCoreType(projects[0]));
		// The option text is decoded as a number, so "0x08000000" gives 134217728.
		assertEquals(0x08000000L, AdapterUtils.getCodePositon(projects[0]));
		assertEquals("gd32f303cc_flash.ld", AdapterUtils.getLdFileName(projects[0]));

		assertEquals(TargetAdapter.MbsType.RISCV, AdapterUtils.getToolChainType(projects[1]));
		assertEquals("/opt/riscv-none-eabi/bin", AdapterUtils.getToolChainPath(projects[1]));
		assertEquals("riscv-none-eabi-", AdapterUtils.getToolChainPrefix(projects[1]));
		assertEquals("GD32VF103CB", AdapterUtils.getTargetMcuPartNo(projects[1]));
		// The RISC-V project sets no core option, and no value is filled in for it.
		assertNull(AdapterUtils.getTargetMcuCoreType(projects[1]));
		assertEquals(0x08000000L, AdapterUtils.getCodePositon(projects[1]));
		assertEquals("GD32VF103xB.lds", AdapterUtils.getLdFileName(projects[1]));

		assertNull(AdapterUtils.getToolChainType(projects[2]));
		assertNull(AdapterUtils.getTargetMcuPartNo(projects[2]));
		// A missing code position reads as 0, not null, because the getter returns a primitive
		// long.
		assertEquals(0, AdapterUtils.getCodePositon(projects[2]));
		assertNull(AdapterUtils.getLdFileName(projects[2]));
	}

	@Test
	public void flashOriginIsReadFromTheLinkerScriptUnderTheProject() throws Exception {
		IProject[] projects = Ide.open(BLINKY, RVBLINK);

		// The script name from blinky's options is searched for under the project folder, and
		// exactly one match is expected.
		List<String> scripts = AdapterUtils.getLdFilePath(BLINKY, AdapterUtils.getLdFileName(projects[0]),
				new ArrayList<String>());
		assertEquals(1, scripts.size());
		// The flash origin comes back as text, in the hex form it has in the script.
		assertEquals("0x08000000", AdapterUtils.getFlashAddress(scripts.get(0)));

		// No rvblink script is found under its folder, and reading that path directly yields no
		// address either.
		assertTrue(AdapterUtils.getLdFilePath(RVBLINK, AdapterUtils.getLdFileName(projects[1]),
				new ArrayList<String>()).isEmpty());
		assertNull(AdapterUtils.getFlashAddress(new File(RVBLINK, "GD32VF103xB.lds").getPath()));
	}

	@Test
	public void launchConfigurationIsFoundForItsProject() throws Exception {
		IProject[] projects = Ide.open(RVBLINK, BLINKY, tmp.newFolder("other"));

		// The folders are opened in a different order here, so each configuration must be matched
		// to its project by name, not by position.
		assertEquals("rvblink", AdapterUtils.getTargetLanuchConfiguration(projects[0]).getAttribute(PROJECT_ATTR, ""));
		assertEquals("blinky", AdapterUtils.getTargetLanuchConfiguration(projects[1]).getAttribute(PROJECT_ATTR, ""));
		assertNull(AdapterUtils.getTargetLanuchConfiguration(projects[2]));

		// Expects the absolute path of Debug/blinky.hex for .hex; an extension with no file, or a
		// project with no launch configuration, gives null.
		assertEquals(new File(BLINKY, "Debug/blinky.hex").getAbsolutePath(),
				AdapterUtils.getDownloadFilePath(projects[1], ".hex"));
		assertNull(AdapterUtils.getDownloadFilePath(projects[1], ".bin"));
		assertNull(AdapterUtils.getDownloadFilePath(projects[2], ".hex"));
	}

	@Test
	public void deviceFilesComeFromTheMcuListUnderTheNewPartNumber() throws Exception {
		IProject[] projects = Ide.open(BLINKY, RVBLINK, tmp.newFolder("empty"));

		// blinky, the ARM project, is type 1 and rvblink is type 0.
		assertEquals(1, AdapterUtils.getProjectTypeByIProject(projects[0]));
		assertEquals(0, AdapterUtils.getProjectTypeByIProject(projects[1]));
		assertEquals("GD32F30x_HD.svd", AdapterUtils.getFirstFileByType(projects[0], "svd", true));
		// A file type that the MCU has no entry for gives an empty string rather than null.
		assertEquals("", AdapterUtils.getFirstFileByType(projects[0], "cfg", true));
		// The project's part number option is GD32VF103CB, yet the entry found has partNo
		// GD32VF103CBT6, which is the new part number named in the test.
		assertEquals("GD32VF103CBT6",
				AdapterUtils.initMCUSeletorInfoByIProject(projects[1]).getMcuObj().getAttribute("partNo"));
		assertEquals(Arrays.asList("GD32VF103xB.lds", "GD32VF103xB_ram.lds"),
				AdapterUtils.getFilesByType(projects[1], "ld", true));
		// With no part number the two getters differ: the first-file lookup gives an empty string,
		// the list lookup gives null.
		assertEquals("", AdapterUtils.getFirstFileByType(projects[2], "svd", true));
		assertNull(AdapterUtils.getFilesByType(projects[2], "ld", true));
	}

	@Test
	public void toolPathsLieUnderTheInstallFolderOrTheUsersServerFolder() throws Exception {
		// Tool paths are expected under Tools/ of the install folder, written with forward
		// slashes.
		String tools = new File(System.getProperty("osgi.install.area")).getAbsolutePath() + "/Tools/";
		assertEquals(tools + "J-Link/JLinkExe", AdapterUtils.getJlinkExePath());
		assertEquals(tools + "J-Link/jlinkscrippt.jlink", AdapterUtils.getJlinkScriptPath());
		assertEquals(tools + "J-Link/IDEJLinkConfig.txt", AdapterUtils.getJlinkConfigFilePath());
		assertEquals(tools + "J-Link/JLinkRTTClientExe", AdapterUtils.getJLinkRTTExePath());
		assertEquals(tools + "J-Link/JLinkGDBServer", AdapterUtils.getJlinkServerCLPath());
		assertEquals(tools + "GDLinkGDBServer/", AdapterUtils.getGDLinkDirPath());
		assertEquals(tools + "OpenOCD/bin/", AdapterUtils.getOpenocdDirPath());

		File server = tmp.newFile("JLinkGDBServerCLExe");
		File exe = tmp.newFile("JLinkExe");
		// A server path named JLinkGDBServerCLExe makes JLinkExe be taken from the same folder,
		// while the RTT client path stays under the install folder.
		AdapterUtils.setServerPath(server.getPath());
		try {
			assertEquals(exe.getPath(), AdapterUtils.getJlinkExePath());
			assertEquals(tools + "J-Link/JLinkRTTClientExe", AdapterUtils.getJLinkRTTExePath());
			AdapterUtils.setServerPath(tmp.newFile("JLinkGDBServerExe").getPath());
			// A server file with another name, JLinkGDBServerExe, sends the JLinkExe path back to
			// the install folder.
			assertEquals(tools + "J-Link/JLinkExe", AdapterUtils.getJlinkExePath());
		} finally {
			// The server path is static state, so it is cleared even when an assertion fails.
			AdapterUtils.setServerPath(null);
		}
		// An existing file named JLinkGDBServerCLExe passes the check; a file named JLinkExe and a
		// path with no file both fail it.
		assertTrue(JLinkOperation.checkJlinkGDBServerFile(server.getPath()));
		assertFalse(JLinkOperation.checkJlinkGDBServerFile(exe.getPath()));
		assertFalse(JLinkOperation.checkJlinkGDBServerFile(new File(tmp.getRoot(), "none").getPath()));
	}

	@Test
	public void jlinkDeviceNameComesFromTheMcuList() {
		// No part number gives "Unspecified", a listed one gives its J-Link name, and an unlisted
		// one comes back unchanged.
		assertEquals("Unspecified", AdapterUtils.getJlinkMCUPart(null));
		assertEquals("GD32H759IM", AdapterUtils.getJlinkMCUPart("GD32H759IMK6"));
		assertEquals("GD32F999XX", AdapterUtils.getJlinkMCUPart("GD32F999XX"));
	}

	@Test
	public void fileBytesAreReadAndWordsTakenLittleEndian() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), new byte[] { 0x78, 0x56, 0x34, 0x12, (byte) 0x80 });
		byte[] data = AdapterUtils.File2ByteArray(file);

		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12, (byte) 0x80 }, data);
		// Four bytes are read little-endian from the given offset: offset 0 takes 78 56 34 12 as
		// 0x12345678, and offset 1 takes 56 34 12 80 as 0x80123456, which stays positive because
		// the result is a long.
		assertEquals(0x12345678L, AdapterUtils.ByteArray2Long(data, data.length, 0));
		assertEquals(0x80123456L, AdapterUtils.ByteArray2Long(data, data.length, 1));
		// From offset 2 only three of the five bytes remain, and the result is expected to be 0.
		assertEquals(0, AdapterUtils.ByteArray2Long(data, data.length, 2));
		// An empty file reads as null, not as an empty array.
		assertNull(AdapterUtils.File2ByteArray(tmp.newFile()));
	}
}
