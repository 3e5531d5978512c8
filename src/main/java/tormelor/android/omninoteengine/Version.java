/*
 * Holds one shared constant, the note database version, set to 3.
 */
package tormelor.android.omninoteengine;

public class Version {
	
	public final static int omniNoteDbVersion = 3;
	
}
