// Stand-in for the host product's LogSettings, which no registry serves: it prints each line on the standard output.
package fr.cea.impact.core;

public final class LogSettings {

	public static void printLn(String line) {
		System.out.println(line);
	}

}
