/*
 * Finds labelled string hotspots in compiled classes and writes, for each one, what a string
 * analysis says it can hold. A loader puts a class directory or jar on Soot's class path, loads
 * each class it finds and scans every concrete method body for static calls to the Logger
 * reportString signature. Each call's first-argument box is recorded in sigmap with a label taken
 * from the second argument. main then sets the class path from its arguments and runs the loader.
 * It asks StringAnalysis for the first-argument boxes of the same signature and builds one
 * analysis over them. For each box found in sigmap it writes the automaton, its dot form and a
 * small set of enumerated strings to files named by the label, then logs the elapsed time.
 */
package usc.edu.JSAString.JSAtester;

import dk.brics.automaton.Automaton;
import dk.brics.string.StringAnalysis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import soot.Body;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.SourceLocator;
import soot.ValueBox;
import soot.jimple.InvokeExpr;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.options.Options;
import soot.util.Chain;

/**
 * JSA Tester
 *
 */
public class App 
{
	/**
	 * Both loaders fill this map and main reads it, so loading must come first; entries pile up
	 * across calls, and a box seen twice keeps its last label.
	 */
	static HashMap<ValueBox, String> sigmap = new HashMap<ValueBox, String>();
	
	public static void loadJDirectory(String dir) throws IOException
	{
		File file = new File(dir);
		// Any path ending in ".jar", in any case, is accepted even if it does not exist; anything
		// else throws before the class path is touched.
		if (!(file.isDirectory() || dir.toLowerCase().endsWith(".jar"))) {
			throw new RuntimeException(dir + " is not a directory or jar file");
		}

		// The check is a substring test on the whole class path string, so a second call with the
		// same dir does not append it again.
		if (!Scene.v().getSootClassPath().contains(dir)) {
			Scene.v().setSootClassPath(
					Scene.v().getSootClassPath() + File.pathSeparatorChar
							+ dir);
		}

		// A jar has no children to list: Soot names its classes instead.
		File[] listOfFiles = file.isDirectory() ? file.listFiles()
				: SourceLocator.v().getClassesUnder(dir).stream().map(c -> new File(c + ".jimple")).toArray(File[]::new);
		for (int i = 0; i < listOfFiles.length; i++) {
			String filename = listOfFiles[i].getName();
			// Subdirectories and other files are skipped.
			if (!filename.endsWith(".jimple")) {
				continue;
			}
			// strip a 7-character extension
			String classname = filename.substring(0, filename.length() - 7);
			// e.g. "Foo.jimple" (10) gives "Foo".
			SootClass sc = StringAnalysis.loadClass(classname);
			Iterator<SootMethod> mi = sc.getMethods().iterator();
			while (mi.hasNext()) {
				SootMethod sm = mi.next();
				if (sm.isConcrete()) {
					// Only concrete methods have a body to build; abstract and native ones are
					// passed over.
					Body body = sm.retrieveActiveBody();
					Chain units = body.getUnits();
					// The snapshot keeps the walk over a fixed copy of the unit chain.
					Iterator stmtIt = units.snapshotIterator();
					while (stmtIt.hasNext()) {
						Stmt stmt = (Stmt) stmtIt.next();
						if (stmt.containsInvokeExpr()) {
							InvokeExpr expr = stmt.getInvokeExpr();
							if (expr instanceof StaticInvokeExpr) {
							 
								// Only an exact signature match counts, and the instanceof test
								// above already excludes instance calls.
								if(expr.getMethod().getSignature().equals("<LoggerLib.Logger: void reportString(java.lang.String,java.lang.String)>")){
									// The first and last characters of the printed value are
									// dropped, so a printed "\"k1\"" gives the label k1.
									String prelog = expr.getArgBox(1).getValue().toString();
									String log = prelog.substring(1, prelog.length() - 1);
									// The key is the box of argument 0, the same position main
									// later asks StringAnalysis for.
									sigmap.put(expr.getArgBox(0), log);
								}
							}
						}
					}// while

				}
			}
		}// for file

		return;
	}
	
	/**
	 * Same scan as loadJDirectory but over .class files, printing each file name and the class
	 * name derived from it.
	 */
	public static void loadJavaDirectory(String dir) throws IOException
	{
		File file = new File(dir);
		if (!(file.isDirectory() || dir.toLowerCase().endsWith(".jar"))) {
			throw new RuntimeException(dir + " is not a directory or jar file");
		}

		if (!Scene.v().getSootClassPath().contains(dir)) {
			Scene.v().setSootClassPath(
					Scene.v().getSootClassPath() + File.pathSeparatorChar
							+ dir);
		}

		// A jar has no children to list: Soot names its classes instead.
		File[] listOfFiles = file.isDirectory() ? file.listFiles()
				: SourceLocator.v().getClassesUnder(dir).stream().map(c -> new File(c + ".class")).toArray(File[]::new);
		for (int i = 0; i < listOfFiles.length; i++) {
			String filename = listOfFiles[i].getName();
			// Subdirectories and other files are skipped.
			if (!filename.endsWith(".class")) {
				continue;
			}
			System.out.println(filename);
			
			// strip a 6-character extension
			String classname = filename.substring(0, filename.length() - 6);
			System.out.println(classname);
			
			SootClass sc = StringAnalysis.loadClass(classname);
			Iterator<SootMethod> mi = sc.getMethods().iterator();
			while (mi.hasNext()) {
				SootMethod sm = mi.next();
				if (sm.isConcrete()) {
					Body body = sm.retrieveActiveBody();
					Chain units = body.getUnits();
					Iterator stmtIt = units.snapshotIterator();
					while (stmtIt.hasNext()) {
						Stmt stmt = (Stmt) stmtIt.next();
						if (stmt.containsInvokeExpr()) {
							InvokeExpr expr = stmt.getInvokeExpr();
							if (expr instanceof StaticInvokeExpr) {
							 
								if(expr.getMethod().getSignature().equals("<LoggerLib.Logger: void reportString(java.lang.String,java.lang.String)>")){
									String prelog = expr.getArgBox(1).getValue().toString();
									String log = prelog.substring(1, prelog.length() - 1);
									sigmap.put(expr.getArgBox(0), log);
								}
							}
						}
					}// while

				}
			}
		}// for file

		return;
	}
	
    public static void main( String[] args ) throws IOException, ClassCastException, ClassNotFoundException
    {
    	
    	long start = System.currentTimeMillis();
    	
    	// Exactly four arguments are required; otherwise it prints usage and returns without
    	// creating anything.
    	if(args.length !=  4)
    	{
    		System.err.println("Usage: JSAtester rt.jar android.jar ClassPath OutputFolder");
    		return;
    	}
    	
    	// The first three arguments, joined by the platform path separator, replace the whole Soot
    	// class path.
    	String cp = args[0] + File.pathSeparator + args[1] + File.pathSeparator + args[2]; //string analysis classpath
    	String outfolder = args[3];
    	
    	
    	File folder = new File(outfolder);
    	// mkdir creates only the last folder level.
    	if(!folder.exists())
    	{
    		folder.mkdir();
    	}
    	
    	Scene.v().setSootClassPath(cp);
    	// Jimple sources take precedence where both forms exist, and phantom references let
    	// unresolved classes be stubbed instead of stopping the load.
    	Options.v().set_src_prec(Options.src_prec_jimple);
    	Options.v().set_allow_phantom_refs(true);
    	
    	// Only the third argument is scanned, and this must run before the lookup loop because it
    	// fills sigmap.
    	App.loadJavaDirectory(args[2]);
    	
    	List<ValueBox> hotspots = new ArrayList<ValueBox>();
    	
    	// Index 0 matches the argument position sigmap is keyed on.
    	hotspots.addAll(StringAnalysis.getArgumentExpressions("<LoggerLib.Logger: void reportString(java.lang.String,java.lang.String)>", 0));
    	
    	StringAnalysis sa = new StringAnalysis(hotspots);
    	
    	Set<String> groundtruth = new HashSet<String>();
    	// The single expected string checked against each hotspot's enumerated set.
    	groundtruth.add("bA");
    	
    	for(ValueBox hp: hotspots)
    	{
    		// A hotspot with no recorded label is skipped and produces no files.
    		String key = sigmap.get(hp);
    		if(key != null)
    		{
    			// A label k1 gives k1.automaton, k1.dot and k1.set inside outfolder, overwriting
    			// earlier files of those names.
    			OutputStream os = new FileOutputStream(outfolder+File.separator+key+".automaton");
        		Automaton ao = sa.getAutomaton(hp);
        		ao.store(os);
        		os.close();
        		
        		PrintWriter pw = new PrintWriter(outfolder+File.separator+key+".dot");
                pw.println(ao.toDot());
                pw.close();

                Set<String> s=new HashSet<String>();
                // Limits 0 and 1 collect the accepted strings of length 0 and length 1 only.
                for(int limit = 0; limit < 2; ++limit)
                {
                    s.addAll(ao.getStrings(limit));
                }

                // Prints how many strings were collected and whether every expected string is
                // among them.
                System.out.println(s.size()+" "+ s.containsAll(groundtruth));
                PrintWriter pw2 = new PrintWriter(outfolder+File.separator+key+".set");
                pw2.println(s);
                pw2.close();

                
    		}   		
    	}
    	
    	long end = System.currentTimeMillis();
    	
    	// Elapsed wall time in milliseconds, overwriting any earlier timelog.txt.
    	PrintWriter pw = new PrintWriter(outfolder + "/timelog.txt");
    	pw.println("Time used: " + (end-start));
    	pw.close();
    	
    }
    
}
