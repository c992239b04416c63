/*
 * Carries the data behind one compiler-log decision about a class or method: the names, a message,
 * a skip cause made of bit flags, and the directive values that led to the decision. An instance
 * is filled by the package-private constructors and setters and then passed to
 * ICompilerLog_logDetails; logImmediately does all of this in one step. Readers get a fixed
 * three-line text from getDetailsString and, from getDetails, a map of only the directive fields
 * that were set.
 */
package com.dorratra.diagnos.cmp.log;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CompilerLogDetails {

	/**
	 * Both shared instances come from the no-arg constructor, so they hold null names and kNoSkip.
	 * They are separate, mutable objects, so a setter called on one is seen by every holder of
	 * that instance.
	 */
	public final static CompilerLogDetails kNullLogDetails = new CompilerLogDetails();
	public final static CompilerLogDetails kSinkLogDetails = new CompilerLogDetails();

	public final static String kNormalMessageForClass = "Normal Processing class";
	public final static String kNormalMessageForModeledClass = "Normal Processing Modelled Class";
	public final static String kNormalMessageForModeledClassAndMethod = "Normal Processing Modelled Class and Modelled Method";
	/**
	 * Same text as kNormalMessageForClass, so the message alone cannot tell the two apart.
	 */
	public final static String kNormalMessageForMatchingClass = "Normal Processing class";
	public final static String kNormalMessageForModeledMethod = "Normal Processing Modelled Method";
	public final static String kSkippingBootstrapClass = "Skipping bootstrap class";
	public final static String kSkippingEmptyNameClass = "Skipping class with null name";

	private static final String kReturn = "\n"; //$NON-NLS-1$
	
	/**
	 * Skip causes are bit flags, so several can be OR-ed into one cause; zero means not skipped.
	 */
	public final static int kNoSkip 								= 0;
	public final static int kSkipClasses 						= 0x01;
	public final static int kSkipFilterForClasses 				= 0x02;
	public final static int kSkipContainer 					    = 0x04;
	public final static int kSkipContainerPrefix                = 0x08;
	public final static int kSkipPackage 						= 0x010;
	public final static int kSkipFilterForClassPackage 		    = 0x020;
	public final static int kSkipPackagePrefix 				    = 0x040;
	public final static int kSkipAllClassMatcher 				= 0x080;
	public final static int kSkipAnnotationClassMatcher 		= 0x0100;
	public final static int kSkipCorbaClassMatcher 			= 0x0200;

	public final static int kSkipExactClassMatcher 			= 0x0400;
	public final static int kSkipGlobClassMatcher 			= 0x0800;
	public final static int kSkipInheritedClassMatcher 		= 0x01000;
	public final static int kSkipMethodAllExceptContructorMatches 		= 0x02000;
	public final static int kSkipAnnotationMethosMatcher 		= 0x04000;
	public final static int kSkipComplexMethodMatcher 		= 0x08000;
	public final static int kSkipInstanceContructorMatcher 	= 0x010000;
	public final static int kSkipNamedMethodMatcher 			= 0x020000;
	public final static int kSkipRemoteMethodMatcher          = 0x040000;
	/**
	 * Not a single bit: 0x0800C8 is 0x080000 plus 0xC8, and 0xC8 is 0x80 + 0x40 + 0x08, the values
	 * of kSkipAllClassMatcher, kSkipPackagePrefix and kSkipContainerPrefix.
	 */
	public final static int kSkipBootstrapClass               = 0x0800C8;
	public final static int kSkipStaticMethodMatcher          = 0x0100000;

	public final static String kCommentAnnotationClassMatcher = "DGAnnotationClassMatcher detected the annotation name as annotation in the modelled class";

	/**
	 * Returns the one shared kNullLogDetails instead of a new object, so callers can compare
	 * against it by identity.
	 */
	public static CompilerLogDetails getNullObject() {
		return kNullLogDetails;
	}

	/**
	 * Constructors are package-private, so code outside this package gets instances only from
	 * getNullObject or logImmediately.
	 */
	CompilerLogDetails() {
	};

	CompilerLogDetails(String className, String message) {
		this();
		this.fClassName = className;
		this.fGenericMessage = message;
	}

	/**
	 * Chains through the two-argument constructor, so the class name and message are set before
	 * the method name.
	 */
	CompilerLogDetails(String className, String methodName, String message) {
		this(className, message);
		this.fMethodName = methodName;
	}

	/**
	 * Builds three newline-ended lines in a fixed order, and an unset field prints as null. For
	 * example, an entry for class Foo with no method gives fClassName: Foo, then fMethodName:
	 * null, then the message line.
	 */
	public String getDetailsString() {
		StringBuffer result = new StringBuffer();

		result.append("fClassName: ").append(this.fClassName).append(kReturn);
		result.append("fMethodName: ").append(this.fMethodName).append(kReturn);
		result.append("fGenericMessage: ").append(this.fGenericMessage).append(kReturn);

		return result.toString();
	}

	public void setNormalizedClassName(String fNormalizedClassName) {
		this.fNormalizedClassName = fNormalizedClassName;
	}

	public String getNormalizedClassName() {
		return fNormalizedClassName;
	}

	/**
	 * Replaces the cause instead of adding to it. To record several causes, pass them OR-ed
	 * together; for example, kSkipPackage | kSkipPackagePrefix is 0x50.
	 */
	public void setSkipCause(int cause) {
		fSkipCause = cause;
	}

	public void setContainerName(String containerName) {
		this.fContainerName = containerName;
	}

	public void setContainerPrefix(String prefix) {
		this.fContainerPrefix = prefix;
	}

	public void setClassPackage(String classPackage) {
		this.fClassPackage = classPackage;
	}

	public void setFilterForClasses(String filterForClasses) {
		this.kFilterForClasses = filterForClasses;
	}

	public void setFilterForClassPackage(String filterForClassPackage) {
		this.kFilterForClassPackage = filterForClassPackage;
	}

	public void setPackagePrefix(String prefix) {
		this.kPackagePrefix = prefix;
	}

	public void setCheckClassAlso(Boolean checkClass) {
		this.fCheckClass = checkClass;
	}

	public void setAnnotationName(String string) {
		this.fAnnotationClassName = string;
	}

	public void setComment(String comment) {
		this.fComment = comment;
	}

	public void setCorbaName(String corbaName) {
		this.fCorbaName = corbaName;
	}

	public void setExactClassMatcherPattern(IClassName pattern) {
		fExactMatchPattern = pattern;
	}

	public void setInheritedClassName(IClassName className) {
		fInheritedClassName = className;
	}

	public String getClassName() {
		return fClassName;
	}

	public void setMethodMatchName(IMethodName name) {
		this.fMethodMatchName = name;
	}

	/**
	 * Any positive cause counts as a skip: kNoSkip gives false and kSkipClasses (1) gives true.
	 */
	public boolean isSkip() {
		return fSkipCause > 0;
	}

	public String getMethodName() {
		return fMethodName;
	}

	public int getSkipCause() {
		return fSkipCause;
	}

	public Date getCreationTime() {
		return fCreationTime;
	}

	/**
	 * Builds a new HashMap on each call, with one readable key for each non-null directive field,
	 * and the entry order is not defined. The class name, method name, message and skip cause are
	 * not included here; getDetailsString and the getters report them.
	 */
	public Map getDetails() {
		Map result = new HashMap();

		if (fNormalizedClassName != null)
			result.put("Normalized Class Name", fNormalizedClassName);
		if (fContainerName != null)
			result.put("Container Name from directives", fContainerName);
		if (fContainerPrefix != null)
			result.put("Container prefix from directives", fContainerPrefix);
		if (fClassPackage != null)
			result.put("Class Package from directives", fClassPackage);
		if (kFilterForClasses != null)
			result.put("Filter for classes from directives", kFilterForClasses);
		if (kFilterForClassPackage != null)
			result.put("Filter for class package from directives", kFilterForClassPackage);
		if (this.kFilterForClassPackage != null)
			result.put("Filter for class package from directives", kFilterForClassPackage);
		if (this.kFilterForClassPackage != null)
			result.put("Filter for class package from directives", kFilterForClassPackage);
		if (kPackagePrefix != null)
			result.put("Package prefix from directives", kPackagePrefix);
		if (fAnnotationClassName != null)
			result.put("Annotation class name from directives", fAnnotationClassName);
		if (fCorbaName != null)
			result.put("Corba class name", fCorbaName);
		if (fExactMatchPattern != null)
			result.put("Class name pattern matched", fExactMatchPattern.getReflectionFriendlyQualifiedNameString());
		if (fMethodMatchName != null)
			result.put("Method name pattern matched", fMethodMatchName.getNameAndSignatureString());
		if (fInheritedClassName != null)
			result.put("Class name that class inherit from", fInheritedClassName.getReflectionFriendlyQualifiedNameString());

		return result;
	}

	/**
	 * Creates the record, sets its skip cause and sends it in one call. When targetLog is a
	 * CompilerLogCollection, the same record reaches each of its delegates.
	 */
	public static void logImmediately(ICompilerLog targetLog, String className, String methodName, String message, int cause) {
		CompilerLogDetails details = new CompilerLogDetails(className, methodName, message);
		details.setSkipCause(cause);
		targetLog.ICompilerLog_logDetails(details);
	}

	// log message data
	private Date fCreationTime = new Date();
	/**
	 * These fields are set only through the constructors and setters; the fCreationTime
	 * initializer above runs at construction, so it records when the object was built, not when it
	 * was logged.
	 */
	private String fClassName;
	private String fMethodName;
	private int fSkipCause = kNoSkip;
	private String fGenericMessage;
	private String fNormalizedClassName;
	private String fContainerName;
	private String fContainerPrefix;
	private String fClassPackage;
	private String kFilterForClasses;
	private String kFilterForClassPackage;
	private String kPackagePrefix;
	private Boolean fCheckClass;
	private String fAnnotationClassName;
	private String fComment;
	private String fCorbaName;
	private IClassName fExactMatchPattern;
	private IClassName fInheritedClassName;
	private IMethodName fMethodMatchName;

}
