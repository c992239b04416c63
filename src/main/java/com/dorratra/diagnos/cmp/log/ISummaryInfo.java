/*
 * Pairs each add call with a getter for the same count; SummaryLog calls the adds as it is told of
 * classes, archives, copied and skipped files, and errors.
 */
package com.dorratra.diagnos.cmp.log;

/**
 * Counts of what one compilation did.
 */
public interface ISummaryInfo {
	public void ISummaryInfo_reset();
	/**
	 * SummaryLog adds here for skipped classes too.
	 */
	public void ISummaryInfo_addClass();
	public int ISummaryInfo_getNumClasses();
	public void ISummaryInfo_addModifiedClass();
	public int ISummaryInfo_getNumModifiedClasses();
	public void ISummaryInfo_addSkippedClass();
	public int ISummaryInfo_getNumSkippedClasses();
	public void ISummaryInfo_addArchive();
	public int ISummaryInfo_getNumArchives();
	public void ISummaryInfo_addCopiedFile();
	public int ISummaryInfo_getNumCopiedFiles();
	public void ISummaryInfo_addSkippedFile();
	public int ISummaryInfo_getNumSkippedFiles();
	public void ISummaryInfo_addError();
	public int ISummaryInfo_getNumErrors();
}
