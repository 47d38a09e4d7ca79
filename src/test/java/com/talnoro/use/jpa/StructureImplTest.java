/*
 * Checks StructureImpl.nextIncrement: the last character increments and carries leftward through
 * digits and letters, overflow prepends "1" or "A", and "X1-" returns unchanged.
 */
package com.talnoro.use.jpa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StructureImplTest {

	@Test
	public void nextIncrementCarriesDigitsAndLetters() {
		assertEquals("A2", StructureImpl.nextIncrement("A1"));
		assertEquals("B0", StructureImpl.nextIncrement("A9"));
		assertEquals("10", StructureImpl.nextIncrement("9"));
		assertEquals("AA", StructureImpl.nextIncrement("Z"));
		assertEquals("BA", StructureImpl.nextIncrement("AZ"));
		assertEquals("X1-", StructureImpl.nextIncrement("X1-"));
	}
}
