/*
 * Drives TargetAdapter, the probe operations and AdapterFactory against a board kept in the board
 * folder of osgi.install.area, made of a settings file of key=value lines and a 256 KiB flash.bin
 * image. Every test starts with System.out captured and a default board whose flash is all zeros.
 * board() can rewrite the settings partway through a test, and flash() reads bytes back to check
 * writes. Messages for the adapter console are checked in the captured text. Projects come from
 * Ide.open, so a folder without a .launch file has no launch configuration.
 */
package com.cyralix.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.cyralix.adapter.AdapterUtilsTest.BLINKY;
import static com.cyralix.adapter.AdapterUtilsTest.RVBLINK;

import com.cyralix.adapter.gdlink.GDLinkOperation;
import com.cyralix.adapter.jlink.JLinkOperation;

import host.Ide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TargetAdapterTest {

	/**
	 * Lies under the install folder, the same root that the tool paths are resolved from.
	 */
	static final File BOARD = new File(System.getProperty("osgi.install.area"), "board");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PrintStream out = System.out;
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();

	@Before
	public void captureConsoleOnANewBoard() throws Exception {
		// Autoflush puts each println into the buffer before the test reads it.
		System.setOut(new PrintStream(console, true));
		// Every test begins on the default board, with no settings and 0x40000 zero bytes of
		// flash.
		board();
	}

	@After
	public void restoreConsoleAndBoard() {
		System.setOut(out);
		// Only the settings file is removed; flash.bin is rewritten by the next @Before.
		new File(BOARD, "settings").delete();
	}

	// Settings of the simulated board; its flash is filled with zeros
	static void board(String... settings) throws Exception {
		// The settings file and the flash image are rewritten in full on every call, so a later
		// call drops earlier settings, and a call with no arguments leaves an empty settings file.
		BOARD.mkdirs();
		Files.write(new File(BOARD, "settings").toPath(), Arrays.asList(settings));
		Files.write(new File(BOARD, "flash.bin").toPath(), new byte[0x40000]);
	}

	static byte[] flash(int offset, int length) throws Exception {
		// Reads the whole image and copies the range: an offset past 0x40000 throws, and a range
		// that runs past the end is padded with zeros.
		return Arrays.copyOfRange(Files.readAllBytes(new File(BOARD, "flash.bin").toPath()), offset, offset + length);
	}

	// A project folder holding only a copy of blinky's .cproject, with another part number
	private File blinkyWithPart(String partNo) throws Exception {
		// TemporaryFolder refuses a name that already exists, so this can be called only once per
		// test; the name keeps the project called blinky.
		File folder = tmp.newFolder("blinky");
		Files.writeString(new File(folder, ".cproject").toPath(),
				Files.readString(new File(BLINKY, ".cproject").toPath()).replace("GD32F303CC", partNo));
		return folder;
	}

	@Test
	public void messagesArePrintedOnTheAdapterConsole() {
		// The empty message is expected to print nothing.
		TargetAdapter.PrintToConsole("Info", "probe found");
		TargetAdapter.PrintToConsole("Info", "");

		assertTrue(console.toString().endsWith("Info:probe found" + System.lineSeparator()));
		// Counts "Info" in the output: "Info:probe found" plus a line end splits into two pieces,
		// giving 1, and a second printed line would give 2.
		assertEquals(1, console.toString().split("Info").length - 1);
	}

	@Test
	public void mcuIdIsReadThroughEitherProbe() throws Exception {
		IProject[] projects = Ide.open(BLINKY, RVBLINK, blinkyWithPart("GD32H759IMK6"));

		// On the default board with no id setting, both blinky and the GD32H759IMK6 copy read
		// 0x2BA01477.
		assertEquals("0x2BA01477", TargetAdapter.readMcuID(projects[0], "JLink", "swd"));
		assertEquals("0x2BA01477", TargetAdapter.readMcuID(projects[2], "JLink", "swd"));
		board("id=0x4BA00477");
		assertEquals("0x4BA00477", TargetAdapter.readMcuID(projects[0], "JLink", "jtag"));
		assertEquals("0x4BA00477", TargetAdapter.readMcuID(projects[1], "GDLink", "jtag"));
		// GDLink over JTAG on rvblink still reports the id given, with these extra settings.
		board("id=0x1000563D", "partno=1", "jtag=1");
		assertEquals("0x1000563D", TargetAdapter.readMcuID(projects[1], "GDLink", "jtag"));
		// A debugger name other than JLink or GDLink yields null.
		assertNull(TargetAdapter.readMcuID(projects[1], "OpenOCD", "jtag"));
		// Text after the hex number is expected to be dropped from the id.
		board("id=0x2BA01477 (DPv1)");
		assertEquals("0x2BA01477", TargetAdapter.readMcuID(projects[0], "JLink", "swd"));
		assertEquals("0x2BA01477", TargetAdapter.readMcuID(projects[1], "GDLink", "swd"));

		// With attached=0, reads return null on both probes.
		board("attached=0");
		assertNull(TargetAdapter.readMcuID(projects[0], "JLink", "swd"));
		assertNull(TargetAdapter.readMcuID(projects[1], "GDLink", "jtag"));
	}

	@Test
	public void chipIsErasedThroughEitherProbe() throws Exception {
		IProject[] projects = Ide.open(BLINKY, RVBLINK);
		// Expected image after an erase: every one of the 0x40000 bytes set to 0xFF.
		byte[] erased = new byte[0x40000];
		Arrays.fill(erased, (byte) 0xFF);

		assertTrue(TargetAdapter.eraseChip(projects[0]));
		assertArrayEquals(erased, flash(0, 0x40000));
		assertTrue(console.toString().contains(Messages.info_startErase));
		assertTrue(console.toString().contains(Messages.info_flashEraseSuccess));
		// The RISC-V project is erased on a board with partno=1.
		board("partno=1");
		assertTrue(TargetAdapter.eraseChip(projects[1]));
		assertArrayEquals(erased, flash(0, 0x40000));

		// A detached board makes erase return false and print the failure message.
		board("attached=0");
		assertFalse(TargetAdapter.eraseChip(projects[0]));
		assertTrue(console.toString().contains(Messages.info_flashEraseFail));
	}

	@Test
	public void eraseWithoutLaunchConfigurationWarns() throws Exception {
		// The folder holds no .launch file, so there is no launch configuration and erase stops
		// with the warning.
		IProject[] projects = Ide.open(blinkyWithPart("GD32F303CC"));

		assertFalse(TargetAdapter.eraseChip(projects[0]));
		assertTrue(console.toString().contains(Messages.warn_getLaunchConfig));
	}

	@Test
	public void projectHexIsDownloadedThroughEitherProbe() throws Exception {
		IProject[] projects = Ide.open(BLINKY, RVBLINK);

		assertTrue(TargetAdapter.downloadBin(projects[0]));
		// The 15 bytes at flash offset 16 hold text from each project's hex.
		assertEquals("blinky GD32F303", new String(flash(16, 15)));
		assertTrue(console.toString().contains(Messages.info_flashDownloadSuccess));
		assertTrue(TargetAdapter.downloadBin(projects[1]));
		assertEquals("rvblink GD32VF1", new String(flash(16, 15)));

		File noHex = blinkyWithPart("GD32F303CC");
		// A launch configuration now exists, but the folder holds no built hex, so the download
		// stops with the hex-file warning.
		Files.copy(new File(BLINKY, "blinky.launch").toPath(), new File(noHex, "blinky.launch").toPath());
		assertFalse(TargetAdapter.downloadBin(Ide.open(noHex)[0]));
		assertTrue(console.toString().contains("Warning:Can't get target hex file"));
	}

	@Test
	public void binIsDownloadedAtTheCodePosition() throws Exception {
		IProject[] projects = Ide.open(BLINKY, RVBLINK);
		File bin = tmp.newFile("app.bin");
		// A 0x10000-byte image made of "app image" followed by zero padding.
		Files.write(bin.toPath(), Arrays.copyOf("app image".getBytes(), 0x10000));

		for (IProject project : projects) {
			// A new board for each project, so the second check cannot pass on the first project's
			// write.
			board();
			AdapterContext context = new AdapterContext(project);
			// blinky goes through JLink and rvblink through GDLink, both over SWD.
			context.setAdapterType(project == projects[0] ? TargetAdapter.AdapterType.JLink : TargetAdapter.AdapterType.GDLink);
			context.setInterfaceType(TargetAdapter.TIFType.SWD);
			context.setMcuPartNo(AdapterUtils.getTargetMcuPartNo(project));
			AdapterInterface adapter = AdapterFactory.createAdapter(context);
			// Both projects have code position 0x08000000, which maps to flash offset 0, so the
			// text is expected at the start of flash.bin.
			assertTrue(adapter.downloadBin(bin.getPath(), AdapterUtils.getCodePositon(project)));
			assertEquals("app image", new String(flash(0, 9)));
			// 0x20000000 lies beyond the flash range 0x08000000 + 0x40000 = 0x08040000, and the
			// download is expected to fail.
			assertFalse(adapter.downloadBin(bin.getPath(), 0x20000000L));
		}
	}

	@Test
	public void gdlinkOptionsComeFromTheLaunchConfiguration() throws Exception {
		IProject[] projects = Ide.open(RVBLINK);
		AdapterContext context = new AdapterContext(projects[0]);

		// rvblink's launch configuration is expected to set connect-under-reset and the part
		// number on the context.
		assertTrue(new GDLinkOperation(context).setProjectAndUpdateOption(projects[0]));
		assertTrue(context.isConnectUnderReset());
		assertEquals("GD32VF103CB", context.getMcuPartNo());
	}

	@Test
	public void bytesAreDownloadedThroughTheNativeJLinkLibrary() throws Exception {
		IProject[] projects = Ide.open(BLINKY);
		AdapterContext context = new AdapterContext(projects[0]);
		context.setAdapterType(TargetAdapter.AdapterType.JLink);
		context.setInterfaceType(TargetAdapter.TIFType.SWD);
		JLinkOperation jlink = (JLinkOperation) AdapterFactory.createAdapter(context);
		byte[] image = "native image".getBytes();

		// Address 0x08000100 is 0x100 past the flash base 0x08000000, so the bytes are expected at
		// offset 0x100 of flash.bin.
		assertTrue(jlink.downloadBin(image, 0x08000100L, image.length));
		assertArrayEquals(image, flash(0x100, image.length));
		assertFalse(jlink.downloadBin(image, 0x20000000L, image.length));
		board("attached=0");
		assertFalse(jlink.downloadBin(image, 0x08000100L, image.length));
	}

	@Test
	public void jlinkOptionsComeFromTheLaunchConfiguration() throws Exception {
		IProject[] projects = Ide.open(BLINKY);
		AdapterContext context = new AdapterContext(projects[0]);
		// Set to true first, so the check below shows the launch configuration's value, false,
		// replacing it.
		context.setConnectUnderReset(true);

		assertTrue(new JLinkOperation(context).setProjectAndUpdateOption(projects[0]));
		assertFalse(context.isConnectUnderReset());
		assertEquals("GD32F303CC", context.getMcuPartNo());
	}
}
