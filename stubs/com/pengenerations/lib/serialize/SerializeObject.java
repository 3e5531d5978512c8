/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): the stop flag handed to a parser.
 */
package com.pengenerations.lib.serialize;

public class SerializeObject {

	public static class StopObject {
		public volatile boolean stop = false;
	}
}
