package com.dorratra.diagnos.cmp.directives.builder;

import com.dorratra.diagnos.cmp.classmatcher.DGCompoundClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.ClassModificationFilterBuilder;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.classfile.IContainerPrefix;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Mutable description of one flag while directives are compiled. Aggregate builders combine their
 * dependencies in resolve(), and setResolved takes the TracerGroup snapshot.
 */
public final class TracerGroupBuilder {

	public static final TracerGroupBuilder[] kZeroLengthArray = new TracerGroupBuilder[0];

	private final FlagName fFlagName; // pointer to name
	private final DGCompoundClassMatcher fClassMatcher; // class matcher for flag
	private final List fDependencies; // dependent tracer groups
	private boolean fDeclared; // has been declared
	private boolean fEnabled; // initial enabled state (node's graph state)
	private boolean fLockDisabled; // lock generated trace group disabled
	private boolean fChangeable; // tracer grou is changeable flag
	private boolean fNameMatchingOnly; // uses name matching only
	private boolean fIsAggregate; // is an aggregate tracer group
	private boolean fIsResolved; // is resolved by validation
	private int fOperator; // operator if aggregate (see below)
	private final ClassModificationFilterBuilder fFilter; // filter for tracer
														// group
	private final ICompilerLog fLog; // logging callback
	/**
	 * Stays null until setResolved runs, so read it only after resolution.
	 */
	private TracerGroup fTracerGroup; // generated tracer group

	/** one flag, not aggregate */
	public static final int OPERATOR_NONE = 0;

	/** multiple flags, aggregate */
	public static final int OPERATOR_AND = 1;

	/** multiple flags, aggregate */
	public static final int OPERATOR_OR = 2;

	/** one flag, inherited class matching */
	public static final int OPERATOR_MATCH = 3;

	/**
	 * Creates a TracerGroupBuilder instance with the given name.
	 * 
	 * @param flagName
	 *            is the name of the flag
	 * 
	 * @pre flagName != null
	 * @post $none$
	 */
	public TracerGroupBuilder(ICompilerLog log, FlagName flagName) {
		fLog = log;
		fFlagName = flagName;
		fClassMatcher = new DGCompoundClassMatcher();
		fDependencies = new ArrayList();
		fDeclared = false;
		fEnabled = false;
		fLockDisabled = false;
		// A new flag starts disabled, unlocked and changeable.
		fChangeable = true;
		fNameMatchingOnly = false;
		fIsResolved = false;
		fIsAggregate = false;
		fOperator = OPERATOR_NONE;
		fFilter = new ClassModificationFilterBuilder(fLog);
		fTracerGroup = null;
	}

	/**
	 * Creates a TracerGroupBuilder instance with the given name. Normally, the
	 * flag must be declared, however, there are times when it used purely as a
	 * reference. For example, in a composite flag definition, a member flag my
	 * reference an inner flag before the inner flag's definition is encountered.
	 * When this builder is used to wrap an existing one, then the merged
	 * builder is marked as declared.
	 * 
	 * @param log
	 *            use to report problems
	 * @param tracerGroup
	 *            is the name of the flag and class matcher
	 * 
	 * @pre log != null && tracerGroup != null
	 * @post $none$
	 */
	public TracerGroupBuilder(ICompilerLog log, TracerGroup tracerGroup) {
		// Only the name, class matcher, enabled state and class filter come from the group. Lock,
		// changeable and name-matching start at their defaults.
		fLog = log;
		fFlagName = tracerGroup.getName();
		fClassMatcher = new DGCompoundClassMatcher();
		fClassMatcher.addClassMatcher(tracerGroup.getClassMatcher());
		fDependencies = new ArrayList();
		fDeclared = true;
		fEnabled = tracerGroup.isEnabled();
		fLockDisabled = false;
		fChangeable = true;
		fNameMatchingOnly = false;
		fIsResolved = false;
		fIsAggregate = false;
		fOperator = OPERATOR_NONE;
		fFilter = new ClassModificationFilterBuilder(fLog);
		fFilter.addClassModificationFilter(tracerGroup.getClassFilter());
		fTracerGroup = null;
	}

	/**
	 * Return if the tracer group is declared.
	 * 
	 * @return true if declared.
	 */
	public boolean isDeclared() {
		return fDeclared;
	}

	/**
	 * Sets the declared value.
	 * 
	 * @param declared
	 *            is new value of declared
	 * 
	 * @pre $none$
	 * @post send.isDeclared() == declared
	 */
	public void setDeclared(boolean declared) {
		fDeclared = declared;
	}

	/**
	 * Returns the flag name.
	 * 
	 * @return a pointer to name of flag
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	public FlagName getName() {
		return fFlagName;
	}

	/**
	 * Returns the current operation used in resolving this tracer group.
	 * 
	 * @return the current operator
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	public int getOperator() {
		return fOperator;
	}

	/**
	 * Sets the operation used in resolving this tracer group.
	 * 
	 * @param oper
	 *            is the operator used to resolve the depedencies
	 * 
	 * @pre $none$
	 * @post getOperator() == oper
	 */
	public void setOperator(int oper) {
		fOperator = oper;
	}

	/**
	 * Sets the flag's name on class matching to be supported.
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	public void setNameMatchingOnly() {
		fNameMatchingOnly = true;
	}

	/**
	 * Returns the flag's name on class matching to be supported.
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	private boolean usesNameMatchingOnly() {
		return fNameMatchingOnly;
	}

	/**
	 * Returns the class matcher for this flag.
	 * 
	 * @return the class matcher
	 * 
	 * @post $none$
	 */
	public IClassMatcher getClassMatcher() {
		return fClassMatcher;
	}

	/**
	 * Adds the class matcher to the compound/NULL class matcher of this flag.
	 * 
	 * @param matcher
	 *            adds a class matcher
	 * 
	 * @post $none$
	 */
	public void addClassMatcher(IClassMatcher matcher) {
		getCompoundClassMatcher().addClassMatcher(matcher);
	}

	/**
	 * Returns the class matcher for this flag.
	 * 
	 * @return the class matcher
	 * 
	 * @post $none$
	 */
	private DGCompoundClassMatcher getCompoundClassMatcher() {
		return fClassMatcher;
	}

	/**
	 * Returns an iterator of all flags in a dependency group.
	 * 
	 * @return an iterator of all dependent flag groups
	 * 
	 * @post $none$
	 */
	private Iterator getFlagDependencyIterator() {
		return fDependencies.iterator();
	}

	/**
	 * Adds a dependent flag to a dependent flag list.
	 * 
	 * @param tracerGroupBuilder
	 *            is ptr to flag that is depedent and is added to the list
	 * 
	 * @post $none$
	 */
	public void addFlagDependency(TracerGroupBuilder tracerGroupBuilder) {
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		// Any added dependency makes this builder an aggregate, so resolve() will combine its
		// dependencies using the operator.
		fDependencies.add(tracerGroupBuilder);
		setAggregate(true);
	}

	/**
	 * Validates the tracer group builder.
	 * 
	 * @throws ValidationException
	 *             if the flag is undeclared or a class matcher lacks name
	 *             matching support when name matching only is required
	 */
	private void validate() throws ValidationException {
		// Builders made by the name-only constructor stay undeclared until setDeclared(true). A
		// flag that was only referenced therefore fails here.
		if (!isDeclared()) {
			throw new ValidationException(new FormattedLocalizableMessage(
				"Diagnos_Exception_Invalid_Settings_Undeclared_Flag",
				getName().toString(),
				false));
		}

		// Make sure all class matchers belonging to the flag
		// support name matching if the flag was declared with
		// the 'called' keyword.
		if (usesNameMatchingOnly()) {
			Iterator iterator = getCompoundClassMatcher().getClassMatchers();
			while (iterator.hasNext()) {
				IClassMatcher matcher = (IClassMatcher) iterator.next();
				if (!matcher.IClassMatcher_supportsNameMatching()) {
					throw new ValidationException(new FormattedLocalizableMessage(
						"Diagnos_Exception_Invalid_Settings_Flag_Uses_Name_Matching_Only",
						getName().toString(),
						false));
				}
			}
		}
	}

	/**
	 * Resolves the flag to a valid state. If the flag is not a compound group,
	 * then its semantic state is returned. If the flag is a grouped flag then
	 * the operator is applied and the state of the flag is set.
	 * 
	 * @return the compiler state of the flag
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	private TracerGroup resolve() throws ValidationException {
		// if the tracer group has been resolved then return the current tracer
		// group that was computed

		if (isResolved()) {
			// The result is cached after the first resolution, so a dependency reached by several
			// paths is combined only once.
			return fTracerGroup;
		}

		// always validate the tracer group builder
		// to make sure its members can be resolved.
		validate();

		// if the tracer group is not an aggregate, declare the group as
		// resolved and return the current tracer group which should be in
		// its original matching form

		if (!isAggregate()) {
			setResolved(true);
			// For a non-aggregate builder, this is the first point at which fTracerGroup is
			// non-null.
			return fTracerGroup;
		}

		boolean result = false;
		Object[] dependencies = fDependencies.toArray();
		int oper = getOperator();

		// priming read
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		TracerGroupBuilder tracerGroupBuilder;
		tracerGroupBuilder = (TracerGroupBuilder) dependencies[0];

		// The first dependency seeds the result. For OPERATOR_MATCH only its enabled state counts,
		// because the loop below merges matchers and filters instead of combining enabled states.
		result = tracerGroupBuilder.isEnabled();

		if (!tracerGroupBuilder.isResolved()) {
			// evaluate() resolves dependencies before their dependents, so this is reached only
			// when resolve() is called out of that order.
			Assertion.wilyFail("should never have an unresolved dependent tracer group!");
			return fTracerGroup;
		}

		if (oper == OPERATOR_MATCH) {
			addClassFilter(tracerGroupBuilder.getClassFilter());
			addClassMatcher(tracerGroupBuilder.getCompoundClassMatcher());
		}

		// apply operation
		for (int i = 1; i < dependencies.length; i++) {
			tracerGroupBuilder = (TracerGroupBuilder) dependencies[i];

			if (!tracerGroupBuilder.isResolved()) {
				Assertion.wilyFail("should never have an unresolved dependent tracer group!");
				return fTracerGroup;
			}

			if (oper == OPERATOR_AND) {
				result &= tracerGroupBuilder.isEnabled();
			}
			else if (oper == OPERATOR_OR) {
				result |= tracerGroupBuilder.isEnabled();
			}
			else if (oper == OPERATOR_MATCH) {
				addClassFilter(tracerGroupBuilder.getClassFilter());
				addClassMatcher(tracerGroupBuilder.getCompoundClassMatcher());
			}
		}

		// update flag with operated state

		if (result != false) {
			// Has no effect if lockDisabled() was called.
			setEnabled(result);
			for (int i = 0; i < dependencies.length; i++) {
				tracerGroupBuilder = (TracerGroupBuilder) dependencies[i];
				if (tracerGroupBuilder.isEnabled()) {
					addClassFilter(tracerGroupBuilder.getClassFilter());
					addClassMatcher(tracerGroupBuilder.getCompoundClassMatcher());
				}
			}
		}

		// Must come after all the merging above, because setResolved captures the enabled, lock
		// and changeable values into the tracer group.
		setResolved(true);
		return fTracerGroup;
	}

	/**
	 * Evaluates the tracer group without using recursion. The algorithm starts
	 * at the current flag and descends down the dependency graph. Any node with
	 * an iterator that does not have any more nodes has all dependencies met so
	 * the flags resolve method is called to resolve the dependent nodes. If a
	 * node with an iterator has more nodes, then the current node is pushed
	 * onto a traversal stack and the new node with iterator is pushed also. If
	 * the node is already on the traversal stack, a circular dependency
	 * exception is thrown.
	 * 
	 * The algorithm must be run on every tracer group individual in order to
	 * process the complete graph.
	 * 
	 * @return the TracerGroup representation of the tracer group builder
	 * 
	 * @post result is an accurate TracerGroup representation
	 */

	public TracerGroup evaluate() throws ValidationException {
		// Depth-first walk without recursion. flagStack holds the current path, and iteratorStack
		// holds each path node's remaining dependencies. Example: A needs B and C, and B needs C.
		// The walk resolves C, then B, then reaches C again (already cached), then A.
		Stack flagStack = new Stack();
		Stack iteratorStack = new Stack();
		flagStack.push(this);
		iteratorStack.push(getFlagDependencyIterator());

		while (!iteratorStack.empty()) {
			Iterator iterator = (Iterator) iteratorStack.peek();
			if (!iterator.hasNext()) {
				TracerGroupBuilder flag = (TracerGroupBuilder) flagStack.peek();
				// A node is resolved only after every one of its dependencies has been resolved.
				flag.resolve();
				iteratorStack.pop();
				flagStack.pop();
			}
			else {
				TracerGroupBuilder flag = (TracerGroupBuilder) iterator.next();
				// contains() uses equals(), which compares name, enabled state, name-matching,
				// matcher and filter, not identity. The message names the flag evaluate() started
				// from, not the node that closed the cycle.
				if (flagStack.contains(flag)) {
					throw new ValidationException(new FormattedLocalizableMessage(
						"Diagnos_Exception_Invalid_Settings_Circular_Dependencies",
						getName().toString(),
						false));
				}
				flagStack.push(flag);
				iteratorStack.push(flag.getFlagDependencyIterator());
			}
		}

		// This builder was resolved when its own stack entry emptied, so this returns the cached
		// group.
		return resolve();
	}

	/**
	 * Skips instrumentation specified by any matcher flag within the given
	 * class.
	 * 
	 * @param className
	 *            is the class to skip
	 * 
	 * @pre $none$
	 * @post resolved().getFilter().skipsClass(className) == true
	 */
	public void skipInstrumentationInClass(IClassName className) {
		fFilter.skipClass(className);
	}

	/**
	 * Skips instrumentation specified by any matcher flag within the given
	 * package.
	 * 
	 * @param packageName
	 *            is the package to skip
	 * 
	 * @pre packageName != null
	 * @post resolved().fFilter.skipsPackage(packageName) == true
	 */
	public void skipInstrumentationInPackage(IPackageName packageName) {
		fFilter.skipPackage(packageName);
	}

	/**
	 * Skips instrumentation specified by any matcher flag within all package
	 * with the given prefix.
	 * 
	 * @param prefix
	 *            is the package prefix to skip
	 * 
	 * @pre prefix != null
	 * @post resolved().fFilter.skipsPackagePrefix(prefix) == true
	 */
	public void skipInstrumentationInPackagePrefix(IPackagePrefix prefix) {
		fFilter.skipPackagePrefix(prefix);
	}

	/**
	 * Skips instrumentation specified by any matcher flag within the given
	 * method.
	 * 
	 * @param matcher
	 *            is the matcher matching the method
	 * 
	 * @pre matcher != null
	 * @post resolved().fFilter.skipsMethod(matcher) == true
	 */
	public void skipInstrumentationInMethod(IMethodMatcher matcher) {
		fFilter.skipMethod(matcher);
	}

	/**
	 * Skips instrumentation specified by any matcher flag within the given
	 * container.
	 * 
	 * @param containerName
	 *            is the container name
	 * 
	 * @pre containerName != null
	 * @post resolved().fFilter.skipsContainer(containerName) == true
	 */
	public void skipInstrumentationInContainer(IContainerName containerName) {
		fFilter.skipContainer(containerName);
	}

	/**
	 * Skips instrumentation specified by any matcher flag within the given
	 * container prefix.
	 * 
	 * @param prefix
	 *            is the container prefix
	 * 
	 * @pre prefix != null
	 * @post resolved().fFilter.skipsContainerPrefix(prefix) == true
	 */
	public void skipInstrumentationInContainerPrefix(IContainerPrefix prefix) {
		fFilter.skipContainerPrefix(prefix);
	}

	/**
	 * Skips instrumentation specified by any matcher flag within all classes
	 * that match the class matcher.
	 * 
	 * @param matcher
	 *            is the matcher to use
	 * 
	 * @pre matcher != null
	 * @post resolved().fFilter.skipsMatchingClass(matcher) == true
	 */
	public void skipInstrumentationInMatchingClasses(IClassMatcher matcher) {
		fFilter.skipMatchingClass(matcher);
	}

	/**
	 * Accesses the current enabled state of the flag.
	 * 
	 * @return the current enabled state
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	public boolean isEnabled() {
		return fEnabled;
	}

	/**
	 * Changes the enabled state of the flag provided the fLockDisabled is false.
	 * 
	 * @param enabled
	 *            the new enabled state
	 * 
	 * @pre $none$
	 * @post !fLockDisabled -> isEnabled() == enabled
	 */
	public void setEnabled(boolean enabled) {
		// Once the flag is locked, later enables are ignored, including those made by resolve().
		if (!fLockDisabled) {
			fEnabled = enabled;
		}
	}

	/**
	 * Accesses the current changeable state of the tracer group.
	 * 
	 * @return the current changeable state
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	public boolean isChangeable() {
		return fChangeable;
	}

	/**
	 * Changes the changeable state of the flag but does not affect fLockDisabled
	 * because that is independent of the tracer group specifier.
	 * 
	 * @param value
	 *            is the changeable value of the flag
	 * 
	 * @pre $none$
	 * @post isChangeable() == value
	 */
	public void setChangeable(boolean value) {
		fChangeable = value;
	}

	/**
	 * Disables and locks the state of the flag.
	 * 
	 * @pre $none$
	 * @post this.fEnabled == 0 && this->fLockDisabled == 1
	 */
	public void lockDisabled() {
		// No method clears fLockDisabled, so the lock lasts for the life of this builder.
		fEnabled = false;
		fLockDisabled = true;
	}

	/**
	 * Returns the flag's class filter.
	 * 
	 * @return the flag's class filter
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	private ClassModificationFilterBuilder getClassFilter() {
		return fFilter;
	}

	/**
	 * Adds the filter to the flag's class filter.
	 * 
	 * @param filter
	 *            is the filter to add
	 * 
	 * @pre filter != null
	 * @post getClassFilter() == (previous && filter)
	 */
	private void addClassFilter(ClassModificationFilterBuilder filter) {
		fFilter.addClassModificationFilter(filter);
	}

	/**
	 * Returns true if the flag has been resolved.
	 * 
	 * @return true if the flag has been resolved
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	public boolean isResolved() {
		return fIsResolved;
	}

	/**
	 * Sets the resolved state of the flag and regenerates its tracer group.
	 * 
	 * @param isResolved
	 *            is true if the flags is resolved
	 * 
	 * @pre $none$
	 * @post isResolved() == isResolved
	 */
	private void setResolved(boolean isResolved) {
		fIsResolved = isResolved;
		// Rebuilt on every call. The enabled, lock and changeable values are captured as they are
		// at this moment.
		fTracerGroup = new TracerGroup(fFlagName, fEnabled, fLockDisabled,
			fChangeable, fClassMatcher, fFilter.generateFilter());
	}

	/**
	 * Returns true if the flag is resolved to an aggregate (N flags).
	 * 
	 * @return true if the flag is an aggregate.
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	public boolean isAggregate() {
		return fIsAggregate;
	}

	/**
	 * Sets the flag to be an aggregate
	 * 
	 * @param isAggregate
	 *            is true if the flag is an aggregate
	 * 
	 * @pre $none$
	 * @post isAggregate() == isAggregate
	 */
	public void setAggregate(boolean isAggregate) {
		fIsAggregate = isAggregate;
	}

	/**
	 * Returns the tracer group stored in the map under this flag's name, or
	 * null if there is none.
	 */
	public TracerGroup lookupTracerGroup(Map tracerGroups) {
		return (TracerGroup) tracerGroups.get(getName());
	}

	/**
	 * Returns true if the tracers have the same name, enabled state, and
	 * settings. The test for name identity is really only necessary when the
	 * flags are used for a tracer group map.
	 * 
	 * @param obj
	 *            is the object to compare
	 * 
	 * @pre $none$
	 * @post true if same name, enabled, and settings
	 */
	public boolean equals(Object obj) {
		if (obj instanceof TracerGroupBuilder) {
			TracerGroupBuilder f = (TracerGroupBuilder) obj;
			// Lock, changeable, declared and aggregate state are not compared.
			return fFlagName.equals(f.fFlagName)
					&& fEnabled == f.fEnabled
					&& fNameMatchingOnly == f.fNameMatchingOnly
					&& fClassMatcher.equals(f.fClassMatcher)
					&& fFilter.equals(f.fFilter);
		}
		return false;
	}

	/**
	 * Returns the hash code of the flag key, which is based on the flag name.
	 * 
	 * @return a hash code of the flag name
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	public int hashCode() {
		// Consistent with equals, which requires equal names. Builders with the same name but
		// different settings share a hash code.
		return fFlagName.hashCode();
	}

	/**
	 * Return the flag name as per the Object interface
	 * 
	 * @return the flag name
	 * 
	 * @pre $none$
	 * @post $none$
	 */
	public String toString() {
		return fFlagName.toString();
	}

	/**
	 * Generates a tracer group from this builder.
	 * 
	 * @return the generated tracer group
	 * 
	 * @pre isResolved()
	 * @post $none$
	 */
	public TracerGroup generateTracerGroup() {
		// Before resolution fTracerGroup is null, so the group is never handed out unresolved.
		if (!isResolved()) {
			throw new IllegalStateException(
					"cannot generate tracer group for unresolved flag");
		}
		return fTracerGroup;
	}

	/**
	 * Debugging hook
	 */
	public boolean debug_hasClassMatcher() {
		return getCompoundClassMatcher().size() > 0;
	}
}
