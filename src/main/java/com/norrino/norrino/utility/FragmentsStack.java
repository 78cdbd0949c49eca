/*
 * A process-wide singleton that holds a stack of fragment tags. Callers push a tag on navigation
 * and pop or peek on back, getting null rather than an exception when the stack is empty.
 */
package com.norrino.norrino.utility;

import java.util.Stack;

/**
 * The main screen's back stack of fragment tags.
 */
public class FragmentsStack {
	private static FragmentsStack stackInstance;
	private Stack<String> tags = new Stack<String>();

	private FragmentsStack() {
	}

	/**
	 * Created on the first call; every later call returns the same instance.
	 */
	public static FragmentsStack getStackInstance() {
		if (stackInstance == null)
			stackInstance = new FragmentsStack();
		return stackInstance;
	}

	public void pushOnStack(String tag) {
		tags.push(tag);
	}

	public String popFromStack() {
		return tags.isEmpty() ? null : tags.pop();
	}

	public String getTopFragName() {
		return tags.isEmpty() ? null : tags.peek();
	}

	public int getStackSize() {
		return tags.size();
	}
}
