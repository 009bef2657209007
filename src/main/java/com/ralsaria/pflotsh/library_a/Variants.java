package com.ralsaria.pflotsh.library_a;

/** The ensemble members' values at one point; chosenMemberIndex is -1 until one is picked. */
public class Variants {
	public double[] members;
	/**
	 * -1 means no member is picked; otherwise it is an index into members.
	 */
	public int chosenMemberIndex = -1;
}
