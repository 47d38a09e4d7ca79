/*
 * Prints the next increment StructureImpl computes for a sample identifier.
 */
package com.talnoro.base;

import com.talnoro.use.jpa.StructureImpl;

public class Test {

	public static void main(String[] args) {

		System.out.println(StructureImpl.nextIncrement("ABCD_999"));

	}

}
