/*
 * Enumerates strings that a stored automaton accepts and scores them against a list of expected
 * strings. getFiniteStrings walks the automaton depth first, sharing four things across its
 * recursion: the states on the current path, a table of remaining passes for each back edge, a
 * character buffer for the path, and the result set. A back edge may be taken up to limit times.
 * main reads the expected strings, prints whether the automaton accepts them all, then raises the
 * limit from 1 until enumeration covers them. It prints their share of the enumerated set as
 * precision.
 */
package usc.edu.JSAString.JSAtester;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.State;
import dk.brics.automaton.Transition;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

public class AutomatonComparer {
	
	
	/**
	 * Each appended character is deleted again on return, so path comes back unchanged to the
	 * caller.
	 */
	public static void getFiniteStrings(State s, HashSet<State> pathstates, HashMap<String, Integer> transcnttable, HashSet<String> strings, 
			StringBuilder path, int limit, boolean flag)
	{
		// inloop means s was already on the path; that frame then leaves s in pathstates for the
		// outer frame that added it to remove.
		boolean inloop = false;
		if(pathstates.contains(s))
		{
			inloop = true;
		}
		pathstates.add(s);

		Queue<Transition> transque = new LinkedList<Transition>();
		
		
		for( Transition t : s.getTransitions() )
		{
			transque.add(t);
		}
		Random rn = new Random();
		int num = s.getTransitions().size();
		// visit transitions in random order
		while(true)
		{
			if(transque.isEmpty())
				break;
			Transition t = transque.poll();
			// With one transition the remainder is always 0; otherwise any nonzero remainder,
			// negative included, requeues t. Each transition is processed once, in random order.
			int luck=rn.nextInt()%num;
			if(luck != 0)
				transque.add(t);
			else
			{
				// A transition is identified by its printed form plus its source state's.
				String transig = t.toString() + s.toString();
				// The first time a back edge is taken its count is set to limit, and each later
				// time it drops by one; with limit 2 the counts go 2, 1, 0, and at 0 it stops
				// being followed.
				if(pathstates.contains(t.getDest()))
				{
					if(transcnttable.containsKey(transig))
					{
						int cnt = transcnttable.get(transig);
						cnt --;
						transcnttable.put(transig, cnt);
					}
					else
					{
						transcnttable.put(transig, limit);
					}

				}
				if(transcnttable.containsKey(transig))
				{
					int tcnt = transcnttable.get(transig);
					if(tcnt > 0)
					{
						// Each character in the range recurses separately, so a range 'a'..'c'
						// gives three branches.
						for(int n = t.getMin(); n<=t.getMax();++n)
						{
							path.append((char)n);
							if(t.getDest().isAccept())
							{
								strings.add(path.toString());
							}
							getFiniteStrings(t.getDest(), pathstates, transcnttable, strings, path, limit, flag);
							// Outside a loop the count is dropped after each character, so a later
							// unrelated path starts the edge fresh.
							if(!inloop)
								transcnttable.remove(transig);
							path.deleteCharAt(path.length() - 1);
						}
					}
					else
					{
						// An exhausted edge, when flag is set, triggers one fresh walk from its
						// target with limit 1 and no further nesting; its strings are added
						// without the current prefix.
						if(flag)
						{
							HashMap<String, Integer> map = new HashMap<String, Integer>();
							StringBuilder p = new StringBuilder();
							HashSet<State> sset = new HashSet<State>();
							getFiniteStrings(t.getDest(), sset, map, strings, p, 1, false);
						}
						
						
					}

				}
				else
				{				
					// Edges that are neither back edges nor counted are followed for every
					// character with no bound.
					for(int n = t.getMin(); n<=t.getMax();++n)
					{
						path.append((char)n);
						if(t.getDest().isAccept())
						{
							strings.add(path.toString());
						}
						getFiniteStrings(t.getDest(), pathstates, transcnttable, strings, path, limit, flag);

						path.deleteCharAt(path.length() - 1);
					}
				}
			}
		}
		if(!inloop)
			pathstates.remove(s);
		

	}
	
	
    public static void main( String[] args ) throws IOException, ClassCastException, ClassNotFoundException
    {
    	long start = System.currentTimeMillis();
    	
    	
    	// Exactly three arguments are required.
    	if(args.length != 3)
    	{
    		System.err.println("Usage: automaton groundtruth outputfile");
    		return;
    	}
    	
    	BufferedReader br = new BufferedReader(new FileReader(args[1]));
    	
    	
    	String line;
    	
    	Set<String> gt= new HashSet<String>();
    	
    	// Every line, empty ones included, becomes an expected string; duplicates collapse.
    	while((line = br.readLine()) != null)
    	{
    		gt.add(line);
    	}
    	br.close();
   	
    	InputStream is = new FileInputStream(args[0]);
    	Automaton gta = Automaton.makeEmpty();
    	for(String s : gt)
    	{
    		// The union of one-string automata accepts exactly the expected strings.
    		gta = gta.union(Automaton.makeString(s));
    	}
    	
    	Automaton a = Automaton.load(is);   	
    	

    	
    	System.out.println(gta.subsetOf(a));
    	
    	
    	HashMap<String, Integer> map = new HashMap<String, Integer>();
		StringBuilder p = new StringBuilder();
		HashSet<String> set = new HashSet<String>();
		

		// Each call removes the states and characters it adds, so pathstates and p are empty again
		// between runs.
		HashSet<State> pathstates = new HashSet<State>();
    	
    	int i=1;
    	// Each limit gets a fresh result set and count table.
    	for(i = 1; i < 256; ++i)
		{
    		set = new HashSet<String>(); 
    		map = new HashMap<String, Integer>();
    		getFiniteStrings(a.getInitialState(), pathstates, map, set, p, i , true);
			if(set.containsAll(gt))
			{    					
				break;
			}
		}
    
    	is.close();
    	double pre = -100;
    	
    	// i reaches 256 only when no limit covered every expected string. Otherwise, e.g., 3
    	// expected strings out of 12 enumerated gives 0.25.
    	if(i == 256)
    		pre = 0;
    	else
    		pre = (double)gt.size()/set.size();
    	System.out.println(pre);
    	
    	
    }
}
