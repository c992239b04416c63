/*
 * Keeps seven running counts for a compiler run. Each add method raises its count by one and the
 * matching get method reads it, while ISummaryInfo_reset sets all seven back to zero.
 */
package com.dorratra.diagnos.cmp.log;

public class DGSummaryInfo implements ISummaryInfo {

	/**
	 * Calls reset so the counters start at zero through the same path a later reset uses.
	 */
	public DGSummaryInfo() {
		ISummaryInfo_reset();
	}

	public void ISummaryInfo_reset() {
		this.fNumClasses = 0;
		this.fNumModifiedClasses = 0;
		this.fNumSkippedClasses = 0;
		this.fNumArchives = 0;
		this.fNumCopiedFiles = 0;
		this.fNumSkippedFiles = 0;
		this.fNumErrors = 0;
	}

	public void ISummaryInfo_addClass() {
		this.fNumClasses++;
	}

	public int ISummaryInfo_getNumClasses() {
		return this.fNumClasses;
	}

	public void ISummaryInfo_addModifiedClass() {
		this.fNumModifiedClasses++;
	}

	public int ISummaryInfo_getNumModifiedClasses() {
		return this.fNumModifiedClasses;
	}

	public void ISummaryInfo_addSkippedClass() {
		this.fNumSkippedClasses++;
	}

	public int ISummaryInfo_getNumSkippedClasses() {
		return this.fNumSkippedClasses;
	}

	public void ISummaryInfo_addArchive() {
		this.fNumArchives++;
	}

	public int ISummaryInfo_getNumArchives() {
		return this.fNumArchives;
	}

	public void ISummaryInfo_addCopiedFile() {
		this.fNumCopiedFiles++;
	}

	public int ISummaryInfo_getNumCopiedFiles() {
		return this.fNumCopiedFiles;
	}

	public void ISummaryInfo_addSkippedFile() {
		this.fNumSkippedFiles++;
	}

	public int ISummaryInfo_getNumSkippedFiles() {
		return this.fNumSkippedFiles;
	}

	/**
	 * The counters are plain ints, so a count that passes Integer.MAX_VALUE wraps to a negative
	 * number.
	 */
	public void ISummaryInfo_addError() {
		this.fNumErrors++;
	}

	public int ISummaryInfo_getNumErrors() {
		return this.fNumErrors;
	}

	// summary counters
	private int fNumClasses;
	private int fNumModifiedClasses;
	private int fNumSkippedClasses;
	private int fNumArchives;
	private int fNumCopiedFiles;
	private int fNumSkippedFiles;
	private int fNumErrors;
}
