/*
 * Drives App.main end to end and checks the automata it writes for each label. The compileB helper
 * compiles a small class B whose two reportString calls pass labelled strings. main then runs over
 * a class folder or a jar, and each written automaton is loaded back so its finite language can be
 * compared. Soot's global state is reset before every test, so classes loaded by one test do not
 * carry into the next. Other tests check that a wrong argument count creates no output folder, and
 * that loadJDirectory records call labels from Jimple files.
 */
package usc.edu.JSAString.JSAtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dk.brics.automaton.Automaton;
import soot.G;
import soot.options.Options;

public class AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void resetSoot() {
		// G.reset clears Soot's singletons, including Scene and Options, which otherwise persist
		// across tests in one JVM.
		G.reset();
	}

	/**
	 * Deserializes an automaton stored by Automaton.store; the stream is closed even if loading
	 * fails.
	 */
	private static Automaton load(File file) throws Exception {
		try (InputStream is = new FileInputStream(file)) {
			return Automaton.load(is);
		}
	}

	/** Compiles B, which reports "xy" or "z" as bA and "w" as other, into a new folder cp. */
	private File compileB() throws Exception {
		File src = tmp.newFolder("src"), build = tmp.newFolder("build"), cp = tmp.newFolder("cp");
		File logger = new File(src, "Logger.java"), b = new File(src, "B.java");
		Files.writeString(logger.toPath(), "package LoggerLib; public class Logger {"
				+ " public static void reportString(String value, String label) {} }");
		Files.writeString(b.toPath(), "public class B { public static void main(String[] a) {"
				+ " String v = a.length > 0 ? \"xy\" : \"z\"; LoggerLib.Logger.reportString(v, \"bA\");"
				+ " LoggerLib.Logger.reportString(\"w\", \"other\"); } }");
		// A zero return means both sources compiled; the null streams default to the standard
		// ones.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-d", build.getPath(), logger.getPath(), b.getPath()));
		// Only B.class is moved, so cp holds B without LoggerLib.Logger, whose calls are then seen
		// only through their signature.
		Files.move(new File(build, "B.class").toPath(), new File(cp, "B.class").toPath());
		return cp;
	}

	@Test
	public void mainWritesTheAutomatonOfEachLabelledHotspot() throws Exception {
		File cp = compileB();
		// a package subdirectory is skipped
		new File(cp, "p").mkdir();
		File out = new File(tmp.getRoot(), "out");

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The same folder serves as both the second and third argument; output is captured so
			// the printed class names can be checked.
			App.main(new String[] { "VIRTUAL_FS_FOR_JDK", cp.getPath(), cp.getPath(), out.getPath() });
		} finally {
			System.setOut(stdout);
		}

		// Both branches of the conditional are expected, since v depends on the runtime length of
		// a.
		assertEquals(new HashSet<String>(Arrays.asList("xy", "z")), load(new File(out, "bA.automaton")).getFiniteStrings());
		assertEquals(new HashSet<String>(Arrays.asList("w")), load(new File(out, "other.automaton")).getFiniteStrings());
		for (String name : new String[] { "bA.dot", "bA.set", "timelog.txt" }) {
			assertTrue(name, new File(out, name).isFile());
		}
		assertTrue(printed.toString(), printed.toString().contains("B.class\nB\n"));
		assertTrue(printed.toString(), printed.toString().contains("1 false\n"));
	}

	@Test
	public void mainReadsTheClassesOfAJar() throws Exception {
		File cp = compileB(), jar = new File(tmp.getRoot(), "b.jar");
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
			jos.putNextEntry(new JarEntry("B.class"));
			Files.copy(new File(cp, "B.class").toPath(), jos);
		}
		File out = new File(tmp.getRoot(), "out");
		// The jar replaces the folder as the third argument while cp stays second.
		App.main(new String[] { "VIRTUAL_FS_FOR_JDK", cp.getPath(), jar.getPath(), out.getPath() });
		assertEquals(new HashSet<String>(Arrays.asList("xy", "z")), load(new File(out, "bA.automaton")).getFiniteStrings());
	}

	@Test
	public void mainWithAWrongArgumentCountWritesNothing() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		// Three arguments instead of four, so main must return before creating the output folder.
		App.main(new String[] { "VIRTUAL_FS_FOR_JDK", tmp.getRoot().getPath(), out.getPath() });
		assertFalse(out.exists());
	}

	@Test
	public void loadJDirectoryRecordsTheLabelOfEachCall() throws Exception {
		// Phantom references let classes named in the Jimple but absent from the Scene load
		// without failing.
		Options.v().set_allow_phantom_refs(true);
		// This path is relative, so the test must run with the project root as the working
		// directory.
		App.loadJDirectory("src/test/resources/jimple");
		assertTrue(App.sigmap.containsValue("jL"));
	}
}
