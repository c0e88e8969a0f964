package usc.edu.JSAString.JSAtester;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dk.brics.automaton.RegExp;

public class AutomatonComparerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs main on the automaton of regexp and the ground truth lines; returns stdout and stderr. */
	private String compare(String regexp, String groundtruth, int argCount) throws Exception {
		File automaton = tmp.newFile(), gt = tmp.newFile();
		try (OutputStream os = new FileOutputStream(automaton)) {
			new RegExp(regexp).toAutomaton().store(os);
		}
		Files.writeString(gt.toPath(), groundtruth);
		String[] args = { automaton.getPath(), gt.getPath(), new File(tmp.getRoot(), "out").getPath() };

		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			AutomatonComparer.main(java.util.Arrays.copyOf(args, argCount));
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		return printed.toString();
	}

	@Test
	public void printsSubsetAndPrecisionOfTheBoundedEnumeration() throws Exception {
		// The first round enumerates a, ab and abb: two of its three strings are ground truth.
		assertEquals("true\n0.6666666666666666\n", compare("ab*", "a\nab\n", 3));
		// Three rounds are needed to reach abbb.
		assertEquals("true\n0.4\n", compare("ab*", "a\nabbb\n", 3));
	}

	@Test
	public void groundTruthOutsideTheAutomatonGivesPrecisionZero() throws Exception {
		assertEquals("false\n0.0\n", compare("ab*", "c\n", 3));
	}

	@Test
	public void wrongArgumentCountPrintsUsage() throws Exception {
		assertEquals("Usage: automaton groundtruth outputfile\n", compare("a", "a\n", 2));
	}
}
