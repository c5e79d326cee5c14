/*
 * Declares a static table field that is never assigned; main returns at once.
 */
package fad.swingXt.test;

import fad.swingXt.Swing_table;

public class TableMatchTest {
	
	private static Swing_table table;

	public static void main(String[] args) {
	}

}
