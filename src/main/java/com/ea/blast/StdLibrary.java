/*
 * Holds one constant naming the shared C++ standard library.
 */
package com.ea.blast;

public class StdLibrary {
	public static final String NAME = "c++_shared";
}
