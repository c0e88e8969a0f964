/*
 * Builds a string of ten "c" characters by repeated concatenation and prints it.
 */
package testclasses;

public class testclass {
	
	public static void main(String[] argv)
	{
		String a = "aa";
		String b = "bb";
		String c = "";
		
		for(int i = 0; i < 10; ++i)
		{
			c += "c";
		}
		
		System.out.println(c);
	}
	
}
