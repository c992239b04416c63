/*
 * A class change built ahead of time and carried out by mutate, which may throw a
 * class-modification or I/O error.
 */
package com.dorratra.diagnos.cmp.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;

import java.io.IOException;

/**
 * One change to a class, built first and carried out later.
 */
public interface IMutation {
	public static final IMutation[] kZeroLengthArray = new IMutation[0];


	public void mutate() throws DGClassModificationException, IOException;
}
