/*
 * Models one Java class file in memory. The stream constructor reads the binary sections in file
 * order (magic, version, constant pool, class info, interfaces, fields, methods, attributes) into
 * one shared DGConstantPool and Vectors of DGField and DGMethod. write emits the same sections in
 * the same order, so an edited class can be saved. As an IClassMutator it checks and sets an
 * instrumentation marker attribute at class and method level, widens jump offsets before edits,
 * and hands out mutation and tracer objects that edit this instance. It also answers matching
 * questions about names, flags, annotations, inheritance and settings keys. isInstanceOf falls
 * back to classes found through ThreadLocalClassHelper when the class file alone does not decide.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.classfile.DGIncompleteClassFileException;
import com.dorratra.diagnos.cmp.classfile.DGInvalidClassFileException;
import com.dorratra.diagnos.cmp.classfile.DGInvalidUTFDataException;
import com.dorratra.diagnos.cmp.classfile.DGInvalidVersionException;
import com.dorratra.diagnos.cmp.classfile.DGMethodAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.tracer.DGAggregateAllParameterMethodTracer;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.transform.AgentInitializationTransformation;
import com.dorratra.diagnos.cmp.transform.CatchExceptionTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeConstructorCompletionTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeFieldAssignmentTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeObjectCreationTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteObjRefResultTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteResultByNamedProxyTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticFieldTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticMethodTransformation;
import com.dorratra.diagnos.cmp.transform.ThrowExceptionTransformation;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttribute;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttributes;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.IAnnotationAttribute;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.diagnos.personality.java.classfile.constants.DGFieldMethodRefConstant;
import com.dorratra.diagnos.personality.java.mutate.AgentInitializationMutation;
import com.dorratra.diagnos.personality.java.mutate.CatchExceptionMutation;
import com.dorratra.diagnos.personality.java.mutate.NoticeConstructorCompletionMutation;
import com.dorratra.diagnos.personality.java.mutate.NoticeFieldAssignmentMutation;
import com.dorratra.diagnos.personality.java.mutate.NoticeObjectCreationMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteClassMethodMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteObjRefResultMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteResultByNamedProxyMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteStaticFieldMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteStaticMethodMutation;
import com.dorratra.diagnos.personality.java.mutate.SubstituteSuperclassClassMutation;
import com.dorratra.diagnos.personality.java.mutate.ThrowExceptionMutation;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateAllParameterConstructorMethodTracerInstance;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateAllParameterMethodTracerInstance;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateConstructorMethodTracerInstance;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateMethodTracerInstance;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.INarrowedMatchingClass;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * Fields, methods, interfaces and attributes are all built against fConstantPool, and addNewField,
 * addNewMethod and member redefinitions put their entries into it. The pool written by write must
 * therefore be the same instance all members refer to.
 */
public class DGClass implements DGClassConstants, IClassMutator, IModeledClass, INarrowedMatchingClass
{
	// error message strings
	private static final String kInvalidMagicNumberMessage = "Bad Magic Number";

	/**
	 * These are selectors for versionIsSupported, not class file major numbers. The selector
	 * passed decides the newest major accepted; for example JDK1_7 admits majors 45 through 51.
	 */
	private static final int JDK1_0_2 = 102; // JDK1.0.2
	private static final int JDK1_1 = 11;   // JDK1.1
	private static final int JDK1_2 = 12;   // JDK1.2
	private static final int JDK1_3 = 13;   // JDK1.3
	private static final int JDK1_4 = 14;   // JDK1.4
	private static final int JDK1_5 = 15;   // JDK1.5
	private static final int JDK1_6 = 16;   // JDK1.6
	private static final int JDK1_7 = 17;   // JDK1.7

	/**
	 * This flag is static, so one call to setDeepInheritance changes isInstanceOf for every
	 * DGClass instance. When it is false, isInstanceOf stops after the direct superclass and
	 * direct interface checks.
	 */
	private static boolean kActivateDeepInheritance = true;
	/**
	 * These are the result codes of testUsingThreadLocalClass. kInconclusive tells isInstanceOf to
	 * go on to its own checks.
	 */
	private int kIsAssignable = 0;
	private int kIsNotAssignable = 1;
	private int kInconclusive = 2;

	/**
	 * Both are stored as read and written back unchanged by write; validateVersion checks them
	 * only while reading from a stream.
	 */
	private int fMajorVersion;
	private int fMinorVersion;

	private int fAccessFlags;			// of the class itself
	protected DGConstantPool fConstantPool;
	/**
	 * This is the constant pool index of this class's own class entry and is fixed once set.
	 * fCPI_superClass changes only through setSuperClassCPI, which keeps fSuperClassName in step
	 * with it.
	 */
	protected final int fCPI_class;
	protected int fCPI_superClass;
	private final DGInterfaces fInterfaces;

	/**
	 * The Vectors keep member order, and write emits fields and methods in that order. A member
	 * added later therefore lands after the ones read from the stream.
	 */
	private Vector fFields;				// of DGField
	private Vector fMethods;					// of DGMethod

	private final DGAttributes fAttributes;
	private final ICompilerLog fLog;

	private final IClassName fClassName;
	/**
	 * This is null only when this class is java/lang/Object; hasSuperClass and
	 * getSuperClassQualifiedNameString test for that.
	 */
	private IClassName fSuperClassName = null;
	/**
	 * These keys are computed once by fetchPossibleKeys at the end of either constructor. Later
	 * changes to the superclass or attributes do not refresh them.
	 */
	public final String[] fPossibleKeys;
	

	public static void setDeepInheritance(boolean activateInheritance)
	{
		kActivateDeepInheritance = activateInheritance;
	}

	public DGClass(InputStream is) throws DGClassLoadingException, IOException
	{
		this(is, new NullCompilerLog());
	}

	public DGClass(InputStream is, ICompilerLog log) throws DGClassLoadingException, IOException
	{
		// The log is handed to every DGField, DGMethod and DGAttributes built below, so it must be
		// set before parsing starts.
		Assertion.wilyAssert(log != null);
		fLog = log;

		try
		{
			// DataInputStream reads big-endian values, the byte order of the class file format.
			// The caller keeps ownership of is, and it is not closed here.
			DataInputStream in = new DataInputStream(is);

			// magic number
			int magic = in.readInt();
			// A stream whose first four bytes differ from the class file magic is refused before
			// anything else is parsed.
			if (magic != 0xCAFEBABE)
				throw new DGInvalidClassFileException(kInvalidMagicNumberMessage,
													  new SimpleLocalizableMessage("Diagnos_Exception_Invalid_Magic_Number")); //$NON-NLS-1$

			// Minor comes before major in the file. For example, bytes 00 00 00 32 give minor 0
			// and major 50, which passes validateVersion.
			fMinorVersion = in.readUnsignedShort();
			fMajorVersion = in.readUnsignedShort();
			validateVersion(fMajorVersion, fMinorVersion);

			// constant pool
			fConstantPool = new DGConstantPool(in);
			// The pool is validated before any index into it is resolved below.
			fConstantPool.validate();

			// class info
			fAccessFlags = in.readUnsignedShort();
			// fClassName must be set before setSuperClassCPI runs, because that method compares
			// getClassName() with java/lang/Object.
			fCPI_class = in.readUnsignedShort();
			fClassName = ClassName.getClassName(fConstantPool.getClassName(fCPI_class));

			setSuperClassCPI(in.readUnsignedShort());

			fInterfaces = new DGInterfaces(fConstantPool, in);

			// fields
			int fieldCount = in.readUnsignedShort();
			fFields = new Vector(fieldCount);
			for (int i = 0; i < fieldCount; i++)
			{
				DGField field = new DGField(fConstantPool, in, fLog);
				fFields.addElement(field);
			}

			// methods
			int methodCount = in.readUnsignedShort();
			fMethods = new Vector(methodCount);
			for (int i = 0; i < methodCount; i++)
			{
				// Unlike fields, each method is given this class as its owner.
				DGMethod method = new DGMethod(fConstantPool, in, fLog, this);
				fMethods.addElement(method);
			}

			// class-level attributes
			fAttributes = new DGAttributes(fConstantPool, in, fLog);
			// This must run last, because it reads fAttributes, fInterfaces, fClassName and
			// fSuperClassName, all of which are set above.
			fPossibleKeys = fetchPossibleKeys();
		}
		catch (EOFException eofe)
		{
			// A stream that ends inside any section surfaces as this exception. Other IOExceptions
			// pass to the caller unchanged.
			throw new DGIncompleteClassFileException();
		}
		catch (UTFDataFormatException utfdfe)
		{
			// Malformed modified UTF-8 in any string read by the parse ends up here.
			throw new DGInvalidUTFDataException();
		}
		catch (ClassFileException icne)
		{
			// Failed pool lookups, including one from setSuperClassCPI, become
			// DGInvalidClassFileException, and the original exception is not kept as a cause.
			throw new DGInvalidClassFileException();
		}
	}

	/**
	 * Keys are built in a fixed order: attribute keys, interface keys, the key of this class, then
	 * the superclass key if there is one. For example, 1 attribute key and 2 interface keys give
	 * capacity 5 and 4 or 5 entries. Duplicates are not removed.
	 */
	private String[] fetchPossibleKeys() {
		String[] attributesPossibleKeys = this.fAttributes.getPossibleKeys();
		String[] interfacesPossibleKeys = this.fInterfaces.getPossibleKeys();
		List possibleKeys = new ArrayList(attributesPossibleKeys.length + interfacesPossibleKeys.length + 2);
		for (int i = 0; i < attributesPossibleKeys.length; i++) {
			possibleKeys.add(attributesPossibleKeys[i]);
		}
		for (int i = 0; i < interfacesPossibleKeys.length; i++) {
			possibleKeys.add(interfacesPossibleKeys[i]);
		}
		
		possibleKeys.add(CompilerSettingsUtility.getKeyFromString(fClassName.getPackageAndNameString()));
		if (hasSuperClass()) {
			possibleKeys.add(CompilerSettingsUtility.getKeyFromString(getSuperClassName().getPackageAndNameString()));
		}
		return (String[]) possibleKeys.toArray(new String[0]);
	}

	/**
	 * Builds an empty class from names rather than bytes, with no fields, methods or attributes
	 * until they are added. The version is fixed at major 45, minor 3, which versionIsSupported
	 * accepts when the written bytes are read back.
	 */
	public DGClass(String className, String superClassName, int accessFlags, String[] interfaces)
		throws DGClassModificationException, ClassFileException
	{
		fLog = new NullCompilerLog();

		fMajorVersion = 45; // 1.1
		fMinorVersion = 3;

		// For example, accessFlags 0x1 becomes 0x21.
		fAccessFlags = (accessFlags | 0x20); // ACC_SUPER

		fConstantPool	= new DGConstantPool();

		fFields = new Vector();
		fMethods = new Vector();
		fAttributes = new DGAttributes(fConstantPool);

		// addClassReference returns the pool index for the name. That entry must exist before
		// fClassName is looked up and before setSuperClassCPI resolves the superclass.
		fCPI_class	= fConstantPool.addClassReference(className);
		fClassName = ClassName.getClassName(fConstantPool.getClassName(fCPI_class));
		setSuperClassCPI(fConstantPool.addClassReference(superClassName));

		fInterfaces = new DGInterfaces(fConstantPool, interfaces);
		fPossibleKeys = fetchPossibleKeys();
	}

	public IClassName getClassName()
	{
		return fClassName;
	}

	public boolean hasSuperClass() {
		return fSuperClassName != null;
	}
	
	public IClassName getSuperClassName() {
		return fSuperClassName;
	}

	public ICompilerLog getLog()
	{
		return fLog;
	}

	public String getSuperClassQualifiedNameString()
	{
		// This returns an empty string rather than null when there is no superclass, and
		// disassemble prints it as is.
		if (fSuperClassName == null) {
			return "";
		}
		return fSuperClassName.getPackageAndNameString();
	}

	public boolean isInterface()
	{
		// 0x200 is ACC_INTERFACE in the class file format; the next checks use ACC_ANNOTATION
		// 0x2000 and ACC_ENUM 0x4000.
		return (fAccessFlags & 0x200) != 0;
	}

	public boolean isValueType() {
		return false;
	}

	public boolean isAnnotation()
	{
		return (fAccessFlags & 0x2000) != 0;
	}

	public boolean isEnum()
	{
		return (fAccessFlags & 0x4000) != 0;
	}

	public boolean inheritsDirectlyFromInterface(IClassName interfaceName)
	{
		// Only the interfaces listed in this class file are checked, not their parents or the
		// superclass's interfaces; isInstanceOf does the deeper walk.
		return getInterfaces().inheritsFrom(interfaceName.getPackageAndNameString());
	}

	public Iterator getAllDeclaredMethods() {
		return fMethods.iterator();
	}

	public void markInstrumented(DGCompilerSettings settings, IModeledMethod targetMethod)
			throws DGClassModificationException, IOException {
		// The target must be a DGMethod, or the cast fails. The settings' instrumentation info is
		// written first, then the marker that throwIfAlreadyInstrumented(IModeledMethod) tests, so
		// a second pass over this method is refused.
		DGMethod dgMethod = (DGMethod) targetMethod;
		dgMethod.getAttributes().setInstrumentationInfo(settings.getInstrumentationInfo());
		dgMethod.getAttributes().addWilyAttribute();
	}

	/**
	 * Nothing is done per method; jump widening happens for all methods at once in the class-level
	 * preflight.
	 */
	public void preflight(DGCompilerSettings settings, IModeledMethod targetMethod) throws DGClassModificationException, IOException {

	}

	public void throwIfAlreadyInstrumented(IModeledMethod targetMethod) throws DGAlreadyInstrumentedException {
		DGMethod dgMethod = (DGMethod) targetMethod;
		// Only the method's own marker is tested, not the class-level one.
		if (dgMethod.getAttributes().hasWilyAttribute()) {
			throw new DGMethodAlreadyInstrumentedException();
		}
	}

	public IMutation newNoticeConstructorCompletionMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, NoticeConstructorCompletionTransformation transform) {
		// Each mutation factory below passes this class as the mutator, so the mutation edits this
		// instance. Only this factory also passes the log.
		return new NoticeConstructorCompletionMutation(settings, this, transform, targetMethod, getLog());
	}

	public IMutation newNoticeFieldAssignmentMethodMutation(DGCompilerSettings settings,
															IModeledMethod targetMethod,
															NoticeFieldAssignmentTransformation transform) {
		return new NoticeFieldAssignmentMutation(settings, this, transform, targetMethod);
	}

	public IMutation newNoticeObjectCreationMethodMutation(DGCompilerSettings settings,
		IModeledMethod targetMethod, NoticeObjectCreationTransformation transform) {
		return new NoticeObjectCreationMutation(settings, this, transform, targetMethod);
	}

	public IMutation newSubstituteSuperclassClassMutation(DGCompilerSettings settings, IModeledClass targetClass,
			SubstituteClassTransformation transform) {
		return new SubstituteSuperclassClassMutation(settings, this, transform, targetClass);
	}

	public IMutation newSubstituteClassMethodMutation(DGCompilerSettings settings, IModeledMethod targetMethod,
			SubstituteClassTransformation transform) {
		return new SubstituteClassMethodMutation(settings, this, transform, targetMethod);
	}

	public IMutation newSubstituteObjRefResultMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, SubstituteObjRefResultTransformation transform) {
		return new SubstituteObjRefResultMutation(settings, this, transform, targetMethod);
	}

	public IMutation newSubstituteResultByNamedProxyMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, SubstituteResultByNamedProxyTransformation transform) {
		return new SubstituteResultByNamedProxyMutation(settings, this, transform, targetMethod);
	}

	public IMutation newSubstituteStaticFieldClassMutation(DGCompilerSettings settings, IModeledClass targetClass,
            SubstituteStaticFieldTransformation transform) {
		return new SubstituteStaticFieldMutation(settings, this, transform, targetClass);
	}

	public IMutation newSubstituteStaticMethodClassMutation(DGCompilerSettings settings, IModeledClass targetClass,
            SubstituteStaticMethodTransformation transform) {
		return new SubstituteStaticMethodMutation(settings, this, transform, targetClass);
	}

	public IMutation newThrowExceptionMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, ThrowExceptionTransformation transform) {
		return new ThrowExceptionMutation(settings, this, transform, targetMethod);
	}

	public IMutation newCatchExceptionMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, CatchExceptionTransformation transform) {
		return new CatchExceptionMutation(settings, this, transform, targetMethod);
	}

	public IMutation newAgentInitializationMethodMutation(DGCompilerSettings settings, IModeledMethod targetMethod,
			AgentInitializationTransformation transform) {
		return new AgentInitializationMutation(settings, this, transform, targetMethod);
	}

	public IMutation newAggregateMethodTracerMutation(IModeledMethod targetMethod,
			DGAggregateMethodTracer tracer, IClassName tracerLoadingClass) {
		// The tracer factories cast the target to DGMethod and the loading class to ClassName.
		// They therefore need this package's implementations, or a ClassCastException follows.
		return new DGAggregateMethodTracerInstance(tracer, (DGMethod) targetMethod, (ClassName)tracerLoadingClass);
	}

	public IMutation newAggregateConstructorMethodTracerMutation(IModeledMethod targetMethod,
			DGAggregateMethodTracer tracer, IClassName tracerLoadingClass) {
		return new DGAggregateConstructorMethodTracerInstance(tracer, (DGMethod) targetMethod, (ClassName)tracerLoadingClass);
	}

	public IMutation newAggregateAllParameterMethodTracerMutation(IModeledMethod targetMethod,
			DGAggregateAllParameterMethodTracer tracer, IClassName tracerLoadingClass) {

		return new DGAggregateAllParameterMethodTracerInstance(tracer, (DGMethod) targetMethod, (ClassName) tracerLoadingClass);
	}

	public IMutation newAggregateAllParameterConstructorMethodTracerMutation(IModeledMethod targetMethod,
			DGAggregateAllParameterMethodTracer tracer, IClassName tracerLoadingClass) {
		return new DGAggregateAllParameterConstructorMethodTracerInstance(tracer, (DGMethod) targetMethod,
				(ClassName) tracerLoadingClass);
	}

	private void validateVersion(int majorVersion, int minorVersion) throws DGInvalidVersionException
	{
		// Reading accepts class files up to the newest major that the JDK1_7 selector allows.
		validateVersion(majorVersion, minorVersion, JDK1_7);
	}

	// pass what's the most recent JDK we allow
	private void validateVersion(int majorVersion, int minorVersion, int jdkVersion) throws DGInvalidVersionException
	{
		if (!versionIsSupported(majorVersion, minorVersion, jdkVersion))
			throw new DGInvalidVersionException(majorVersion, minorVersion);
	}

	private boolean versionIsSupported(int majorVersion, int minorVersion, int jdkVersion)
	{
		// Cases have no breaks, so each selector accepts its own majors plus those of every older
		// selector. For JDK1_7, major 51 returns at the first test, major 52 fails every test and
		// reaches false, and major 45 with minor 3 returns at the JDK1_1 test. A selector that
		// matches no case returns false.
		switch (jdkVersion)
		{
			case JDK1_7:
				if (majorVersion == 51)
					return true;
			case JDK1_6:
				if (majorVersion == 50)
					return true;
			case JDK1_5:
				if (majorVersion == 49)
					return true;
			case JDK1_4:
				if (majorVersion == 48)
					return true;
			case JDK1_3:
				if (majorVersion == 47 || majorVersion == 46)
					return true;
			case JDK1_2:
				if (majorVersion == 46 && minorVersion == 0)
					return true;
			case JDK1_1:
				// readUnsignedShort yields 0 to 65535, so for major 45 this test accepts every
				// minor. The JDK1_0_2 test below decides only when JDK1_0_2 itself is the
				// selector.
				if (majorVersion == 45 && minorVersion >= 0 && minorVersion <= 65535)
					return true;
			case JDK1_0_2:
				if (majorVersion == 45 && minorVersion >= 0 && minorVersion <= 3)
					return true;
		}

		return false;
	}

	public DGConstantPool getConstantPool()
	{
		return fConstantPool;
	}
	public DGInterfaces getInterfaces()
	{
		return fInterfaces;
	}

	//------------------------------------------------------------------------
	// BEGIN IMPLEMENT IClassMutator

	public void throwIfAlreadyInstrumented(IModeledClass targetClass) throws DGAlreadyInstrumentedException
	{
		// Only the class-level marker is checked; markInstrumented(settings, IModeledClass) is
		// what sets it.
		Assertion.wilyAssert(targetClass == this);
		if (fAttributes.hasWilyAttribute())
			throw new DGClassAlreadyInstrumentedException();
	}

	public void preflight(DGCompilerSettings settings, IModeledClass targetClass)
		throws DGClassModificationException
	{
		// Jumps are widened in every method before any mutation runs, using the minimum offset
		// from the settings. How that threshold is applied is up to DGMethod.widenJumpOffsets.
		widenJumpOffsets(targetClass, settings.getMinOffsetForJumpWidening());
	}

	private void widenJumpOffsets(IModeledClass targetClass, int minOffsetToWiden) throws DGClassModificationException
	{
		Assertion.wilyAssert(targetClass == this);
		Enumeration e = fMethods.elements();
		while (e.hasMoreElements())
		{
			DGMethod m = (DGMethod)e.nextElement();
			m.widenJumpOffsets(minOffsetToWiden);
		}
	}

	public void markInstrumented(DGCompilerSettings settings, IModeledClass targetClass)
			throws DGClassModificationException, IOException {
		Assertion.wilyAssert(targetClass == this);
		// The info is set before the marker is added, in the same order as the method-level
		// markInstrumented.
		fAttributes.setInstrumentationInfo(settings.getInstrumentationInfo());
		fAttributes.addWilyAttribute();
	}

	// END IMPLEMENT IClassMutator
	//------------------------------------------------------------------------

	public boolean referencesClass(IClassName referencedName)
	{
		// findClassReference returns 0 when no class entry has the name. Index 0 is never a valid
		// pool entry in a class file, so 0 means not referenced.
		int cpiClass = fConstantPool.findClassReference(referencedName.getPackageAndNameString());
		return cpiClass != 0;
	}

	public void substituteStaticMethod(FullyQualifiedMethodName sourceMethod,
			FullyQualifiedMethodName replacementMethod) throws DGClassModificationException
	{
		// Both names are unpacked into class, member name and descriptor strings for the shared
		// helper; substituteStaticField takes the same route for fields.
		substituteStaticMemberReference(sourceMethod.toString(), sourceMethod.getClassName(),
				sourceMethod.getMethodName().getNameString(),
				sourceMethod.getMethodName().getSignature().getSignatureString(),
				replacementMethod.toString(), replacementMethod.getClassName(),
				replacementMethod.getMethodName().getNameString(),
				replacementMethod.getMethodName().getSignature().getSignatureString());
	}

	public void substituteStaticField(FullyQualifiedFieldName sourceField,
			FullyQualifiedFieldName replacementField) throws DGClassModificationException
	{
		substituteStaticMemberReference(sourceField.toString(), sourceField.getClassName(),
				sourceField.getFieldName().getNameString(),
				sourceField.getFieldName().getSignature().getSignatureString(),
				replacementField.toString(), replacementField.getClassName(),
				replacementField.getFieldName().getNameString(),
				replacementField.getFieldName().getSignature().getSignatureString());
	}

	private void substituteStaticMemberReference(String fullSource, IClassName sourceClassName,
			String sourceMemberName, String sourceMemberDescriptor,
			String fullReplacement, IClassName replacementClassName, String replacementMemberName,
			String replacementMemberDescriptor) throws DGClassModificationException
	{
		Assertion.wilyAssert(false);
		// Pool entries are matched by class, name and descriptor. The change is logged once, and
		// only when something matched. Each match is then redefined in place, so every instruction
		// using that pool index now refers to the replacement.
		DGFieldMethodRefConstant[] memberRefs =
				fConstantPool.findFieldMethodReferences(sourceClassName.toString(),
														sourceMemberName, sourceMemberDescriptor);
		if (memberRefs.length > 0)
		{
			fLog.ICompilerLog_logMemberReferenceChange(fullSource, fullReplacement);

			for (int i = 0; i < memberRefs.length; i++)
				memberRefs[i].redefine(replacementClassName.toString(), replacementMemberName);
		}
	}

	public void addBytecodeToMethodStart(IClassMatcher classMatcher, IMethodMatcher methodMatcher,
			DGByteCode bytecode) throws DGClassModificationException
	{
		// The class matcher is asked once; if it refuses, no method is examined. Otherwise each
		// matching method, in declaration order, receives the same DGByteCode object.
		if (classMatcher.IClassMatcher_matches(this))
		{
			Enumeration e = fMethods.elements();
			while (e.hasMoreElements())
			{
				DGMethod method = (DGMethod)e.nextElement();
				if (methodMatcher.IMethodMatcher_matches(method))
					method.addBytecodeToMethodStart(bytecode);
			}
		}
	}

	public void disassemble(PrintStream ps)
	{
		// Prints a header, then the pool's own disassembly, then one line per field from
		// DGField.toString.
		ps.println("Class Disassembly");
		ps.println("=================");
		ps.println("Class Name: " + getClassName().getPackageAndNameString());
		ps.println("SuperClass: " + getSuperClassQualifiedNameString());
		ps.println();

		fConstantPool.disassemble(ps);

		ps.println("Fields");
		Enumeration e = fFields.elements();
		while (e.hasMoreElements())
		{
			DGField f = (DGField)e.nextElement();
			ps.println(f.toString());
		}
	}

	public void write(OutputStream os) throws IOException
	{
		// Sections are written in the order the stream constructor reads them, so the output can
		// be parsed again by that constructor. The caller keeps ownership of os; it is flushed but
		// not closed.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(os));

		out.writeInt(0xCAFEBABE);
		out.writeShort(fMinorVersion);
		out.writeShort(fMajorVersion);

		fConstantPool.write(out);

		// class info
		out.writeShort(fAccessFlags);
		out.writeShort(fCPI_class);
		// fCPI_superClass is written even when fSuperClassName is null.
		out.writeShort(fCPI_superClass);

		fInterfaces.write(out);

		// fields
		int fieldCount = fFields.size();
		// writeShort keeps only the low 16 bits, so field and method counts must stay at or below
		// 65535 to match the entries written after them.
		out.writeShort(fieldCount);
		Enumeration e = fFields.elements();
		while (e.hasMoreElements())
		{
			DGField f = (DGField)e.nextElement();
			f.write(out);
		}

		// methods
		int methodCount = fMethods.size();
		out.writeShort(methodCount);
		e = fMethods.elements();
		while (e.hasMoreElements())
		{
			DGMethod m = (DGMethod)e.nextElement();
			m.write(out);
		}

		// class-level attributes
		fAttributes.write(out);

		// The flush is needed because of the BufferedOutputStream; without it, the tail of the
		// class could stay in the buffer.
		out.flush();
	}

	public void setSuperClassCPI(int newSuperClassCPI) throws ClassFileException
	{
		// The superclass name is resolved from the pool unless this class is java/lang/Object,
		// whose superclass index is 0 in a class file. A bad index throws ClassFileException.
		// fPossibleKeys is not rebuilt here.
		fCPI_superClass = newSuperClassCPI;
		if (getClassName().getPackageAndNameString().equals("java/lang/Object"))
		{
			// superclass of null means it is the "Object" class, has no superclass
			fSuperClassName = null;
		}
		else
			fSuperClassName = ClassName.getClassName(fConstantPool.getClassName(fCPI_superClass));
	}

	public int getSuperClassCPI()
	{
		return fCPI_superClass;
	}

	public Enumeration getMethods()
	{
		return fMethods.elements();
	}

	public DGAttributes getAttributes()
	{
		return fAttributes;
	}

	public boolean containsAnnotation(IClassName annotationName) {
		// Only class-level attributes are searched. Each attribute that implements
		// IAnnotationAttribute is asked in turn, and the first match returns true.
		if (fAttributes.hasAnnotations()) {
			Iterator fAttribsItr = fAttributes.getAttributes().iterator();
			while (fAttribsItr.hasNext()) {
				DGAttribute attribute = (DGAttribute)fAttribsItr.next();
				if (attribute instanceof IAnnotationAttribute) {
					IAnnotationAttribute annotationAttribute = (IAnnotationAttribute) attribute;
					if (annotationAttribute.containsAnnotation(annotationName))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns whether any method of this class is an entry point.
	 */
	public boolean hasMainMethod()
	{
		// The loop stops at the first method whose isEntryPoint is true; an empty method list
		// returns false.
		Enumeration e = fMethods.elements();
		while (e.hasMoreElements())
		{
			DGMethod m = (DGMethod)e.nextElement();
			if (m.isEntryPoint())
				return true;
		}

		return false;
	}

	public DGField addNewField(String fieldName, String fieldDesc, int accessFlags)
			throws DGClassModificationException {
		// The field's name and descriptor go into the shared pool. The field is appended, so write
		// emits it after the existing fields.
		DGField newField = new DGField(fConstantPool, fieldName, fieldDesc, accessFlags);
		fFields.addElement(newField);
		return newField;
	}

	public DGMethod addNewMethod(String methodName, String methodDesc, int accessFlags)
			throws DGClassModificationException {
		// The method is built against the shared pool with no owner class passed, unlike parsed
		// methods, and is appended after the existing methods.
		DGMethod newMethod = new DGMethod(fConstantPool, methodName, methodDesc, accessFlags);
		fMethods.addElement(newMethod);
		return newMethod;
	}

	/**
	 * An assumption is made here that the <code>superclassOrInterfaceName</code>
	 * has a package and the class doesn't have to be interface.
	 */
	public boolean isInstanceOf(IClassName superclassOrInterfaceName) {
		// The tests run in this order: same full name, thread-local test, direct superclass,
		// direct interfaces, then the deep walk. The first one that succeeds returns true.
		if (superclassOrInterfaceName.getContainerAndPackageAndNameString().equals(
				fClassName.getContainerAndPackageAndNameString())) {
			return true;
		}
		int resultFromThreadLocalTest = testUsingThreadLocalClass(superclassOrInterfaceName);
		if (resultFromThreadLocalTest != kInconclusive) {
			return resultFromThreadLocalTest == kIsAssignable;
		}
		String superclassOrInterfaceNameReflectionFriendlyName =
			superclassOrInterfaceName.getReflectionFriendlyQualifiedNameString(); 
		// Reflection-friendly names are compared here. The interface loop below compares
		// container, package and name strings against the entries from getInterfaceNames instead.
		String superClassName = getSuperClassName().getReflectionFriendlyQualifiedNameString();
		if (superclassOrInterfaceNameReflectionFriendlyName.equals(superClassName)) {
			return true;
		}
		String[] interfaceNames = getInterfaces().getInterfaceNames();
		for (int i = 0; i < interfaceNames.length; i++) {
			if (superclassOrInterfaceName.getContainerAndPackageAndNameString().equals(
					interfaceNames[i]) ){
				return true;
			}
		}
		// The deep check finds the superclass through ThreadLocalClassHelper and scans its whole
		// hierarchy. When findClass returns null, that branch is skipped rather than failing.
		if(kActivateDeepInheritance){
			Class pivot = ThreadLocalClassHelper.findClass(superClassName);
			if (pivot != null) {
				Set classes = getSuperclassAndImplementedInterfaces(pivot);
				for (Iterator classesIterator = classes.iterator(); classesIterator.hasNext();) {
					Class implementedClass = (Class)classesIterator.next();
					if (superclassOrInterfaceNameReflectionFriendlyName.equals(implementedClass.getName())) {
						return true;
					}
				}
			}
			for(int i=0; i<interfaceNames.length; i++){
				// For example, java/util/List becomes java.util.List, the form that findClass and
				// Class.getName use.
				String interfaceNameReflectionFriendly = interfaceNames[i].replace('/','.');
				Class interfaceClass = ThreadLocalClassHelper.findClass(interfaceNameReflectionFriendly);
				if (interfaceClass != null) {
					Set classes = getSuperclassInterfaces(interfaceClass);
					for (Iterator classesIterator = classes.iterator(); classesIterator.hasNext();) {
						Class implementedClass = (Class)classesIterator.next();
						if (superclassOrInterfaceNameReflectionFriendlyName.equals(implementedClass.getName())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns a set that includes the passed in class (or interface) and all its
	 * superclasses and implemented interfaces if any.  Note that if passed in class
	 * happens to be an interface or is marked in the Class object as "isInterface"
	 * does not matter, nothing different will be done for it - in both cases it
	 * will be returned and walked up as if it was a class; in both cases any parent 
	 * type that is an interface will be examined to see if it has any parent interfaces
	 * on its own.
	 */
	private Set getSuperclassAndImplementedInterfaces(Class pivot) {
		Set classes = new HashSet();
		Set interfaces = new HashSet();
		// The superclass chain is walked until getSuperclass returns null. That is the case for
		// Object and also for an interface, so an interface pivot adds only itself and its direct
		// interfaces in this loop.
		while (pivot != null) {
			classes.add(pivot);
			interfaces.addAll(Arrays.asList(pivot.getInterfaces()));
			pivot = pivot.getSuperclass();
		}
		// We need to find each interface's all parent interfaces too,
		// if that interface happens to be an interface class itself, of course.
		Stack dealtWithInterfaces = new Stack();
		dealtWithInterfaces.addAll(interfaces);
		interfaces.clear();
		while(dealtWithInterfaces.size() > 0) {
			Class myInterface = (Class)dealtWithInterfaces.pop();
			interfaces.add(myInterface);
			Class[] implementedInterfaces = myInterface.getInterfaces();
			for(int j = 0;j < implementedInterfaces.length;++j)
			{
				dealtWithInterfaces.push(implementedInterfaces[j]);
			}
		}
		classes.addAll(interfaces);
		return classes;		
	}	

	/**
	 * Returns a set that includes all parent interfaces of the passed in presumed
	 * interface (if such represents an interface, not a class).
	 */
	private Set getSuperclassInterfaces(Class pivotInterface) {
		// The given class itself is in the result. A plain class passed in yields itself plus its
		// direct interfaces and their parents, but not its superclasses.
		Stack dealtWithInterfaces = new Stack();
		dealtWithInterfaces.add(pivotInterface);
		Set interfaces = new HashSet();
		while(dealtWithInterfaces.size() > 0)
		{
			Class myInterface = (Class)dealtWithInterfaces.pop();
			interfaces.add(myInterface);
			Class[] implementedInterfaces = myInterface.getInterfaces();
			for(int j = 0;j < implementedInterfaces.length;++j)
			{
				dealtWithInterfaces.push(implementedInterfaces[j]);
			}
		}
		return interfaces;
	}

	private int testUsingThreadLocalClass(IClassName superclassOrInterfaceName) {
		// The thread local class lookup is not used; the result is always inconclusive.
		return kInconclusive;
	}

	public String[] getPossibleKeys() {
		// This returns the stored array itself, not a copy.
		return fPossibleKeys;
	}
}
