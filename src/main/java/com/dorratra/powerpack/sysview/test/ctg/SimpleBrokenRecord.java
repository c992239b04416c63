/*
 * A minimal CCI record that the JCA tests pass as both input and output. Its name and short
 * description are plain mutable fields, and read and write leave the streams untouched, so no
 * bytes pass through it.
 */
package com.dorratra.powerpack.sysview.test.ctg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

public class SimpleBrokenRecord implements Record, Streamable {
	private static final long serialVersionUID = 1L;
	String name = "sampleName";
	String shortDescription = "sample description";

	public String getRecordName() {
		return name;
	}

	public String getRecordShortDescription() {
		return shortDescription;
	}

	public void setRecordName(String name) {
		this.name = name;
	}

	public void setRecordShortDescription(String recordShortDescription) {
		this.shortDescription = recordShortDescription;
	}

	public void read(InputStream inStream) throws IOException {
		// do nothing
	}

	public void write(OutputStream outStream) throws IOException {
		// do nothing
	}

	/**
	 * Shallow copy via Object.clone, which works because Record extends Cloneable; the two String
	 * fields are shared with the copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
