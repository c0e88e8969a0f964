/*
 * Runs testclass.main with no arguments while standard output goes to a buffer, restores it in
 * finally, and expects exactly ten c characters and a newline.
 */
package testclasses;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class testclassTest {

	@Test
	public void printsTenCs() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			testclass.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("cccccccccc\n", printed.toString());
	}
}
