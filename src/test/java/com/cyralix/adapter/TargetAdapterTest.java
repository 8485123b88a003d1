package com.cyralix.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TargetAdapterTest {

	private final PrintStream out = System.out;
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();

	@Before
	public void captureConsole() {
		System.setOut(new PrintStream(console, true));
	}

	@After
	public void restoreConsole() {
		System.setOut(out);
	}

	@Test
	public void messagesArePrintedOnTheAdapterConsole() {
		TargetAdapter.PrintToConsole("Info", "probe found");
		TargetAdapter.PrintToConsole("Info", "");

		assertTrue(console.toString().endsWith("Info:probe found" + System.lineSeparator()));
		assertEquals(1, console.toString().split("Info").length - 1);
	}
}
