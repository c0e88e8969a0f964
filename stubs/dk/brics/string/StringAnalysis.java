/*
 * Stand-in for the string analysis library dk.brics.string, which no registry here serves; it
 * holds only the members App calls, on Soot's API. For each hotspot it computes, inside the method
 * that holds it: a string constant gives exactly that string; a local gives the union of what its
 * definitions in that method give, following copies between locals; anything else (a parameter,
 * field, call result, concatenation, or a cycle of definitions) gives any string. The real
 * library's flow graph over the whole program and its model of string operations are not rebuilt.
 */
package dk.brics.string;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dk.brics.automaton.Automaton;
import soot.Body;
import soot.Local;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.jimple.DefinitionStmt;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;

public class StringAnalysis {

	private final Map<ValueBox, Automaton> automata = new HashMap<ValueBox, Automaton>();

	/**
	 * Loads the named class with its method bodies as an application class; Soot builds no body
	 * before its basic classes are loaded.
	 */
	public static SootClass loadClass(String name) {
		Scene.v().loadBasicClasses();
		SootClass sc = Scene.v().loadClassAndSupport(name);
		sc.setApplicationClass();
		return sc;
	}

	/** The argument box at index of every call of the method with that signature. */
	public static List<ValueBox> getArgumentExpressions(String signature, int index) {
		List<ValueBox> boxes = new ArrayList<ValueBox>();
		for (Body body : applicationBodies()) {
			for (Unit u : body.getUnits()) {
				Stmt stmt = (Stmt) u;
				if (stmt.containsInvokeExpr()
						&& stmt.getInvokeExpr().getMethodRef().getSignature().equals(signature)) {
					boxes.add(stmt.getInvokeExpr().getArgBox(index));
				}
			}
		}
		return boxes;
	}

	public StringAnalysis(Collection<ValueBox> hotspots) {
		Set<ValueBox> wanted = new HashSet<ValueBox>(hotspots);
		for (Body body : applicationBodies()) {
			for (ValueBox box : body.getUseBoxes()) {
				if (wanted.contains(box)) {
					automata.put(box, automatonOf(box.getValue(), body, new HashSet<Local>()));
				}
			}
		}
	}

	public Automaton getAutomaton(ValueBox hotspot) {
		return automata.get(hotspot);
	}

	private static Automaton automatonOf(Value v, Body body, Set<Local> visiting) {
		if (v instanceof StringConstant) {
			return Automaton.makeString(((StringConstant) v).value);
		}
		if (!(v instanceof Local) || !visiting.add((Local) v)) {
			return Automaton.makeAnyString();
		}
		Automaton a = Automaton.makeEmpty();
		for (Unit u : body.getUnits()) {
			if (u instanceof DefinitionStmt && ((DefinitionStmt) u).getLeftOp() == v) {
				a = a.union(automatonOf(((DefinitionStmt) u).getRightOp(), body, visiting));
			}
		}
		visiting.remove(v);
		return a;
	}

	/** The active bodies of the concrete methods of the application classes. */
	private static List<Body> applicationBodies() {
		List<Body> bodies = new ArrayList<Body>();
		for (SootClass sc : new ArrayList<SootClass>(Scene.v().getApplicationClasses())) {
			for (SootMethod sm : sc.getMethods()) {
				if (sm.isConcrete()) {
					bodies.add(sm.retrieveActiveBody());
				}
			}
		}
		return bodies;
	}
}
