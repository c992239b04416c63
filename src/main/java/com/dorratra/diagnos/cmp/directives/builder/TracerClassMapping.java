/*
 * Collects tracer settings for each shorthand: a tracer class, a validator class, an ordering and
 * key/value parameters. It defers conflict reporting to validation. Each add method overwrites the
 * stored value, but first records the displaced value in a parallel duplicates map when it
 * differs, so repeating an identical entry is accepted. Validation rejects any recorded conflict
 * and any ordering or parameter whose shorthand has no tracer class. Only then does it load and
 * instantiate the validator classes, so getValidator yields null until that step runs.
 */
package com.dorratra.diagnos.cmp.directives.builder;

import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.tracer.IMethodTracerValidator;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TracerClassMapping implements IValidatable {
	/**
	 * Holds the current tracer class per shorthand; fDuplicates keeps one displaced class per
	 * shorthand, and a later conflict overwrites the earlier one.
	 */
	private Map fMapping = new HashMap();
	private Map fDuplicates = new HashMap();

	private Map fValidationClassNames = new HashMap();
	private Map fValidationDuplicates = new HashMap();
	/**
	 * Filled only by loadValidators, keyed by the same shorthands as fValidationClassNames.
	 */
	private Map fValidationClasses = new HashMap();

	private Map fTracerOrderings = new HashMap();
	private Map fTracerOrderingDuplicates = new HashMap();

	/**
	 * Maps each shorthand to its own key-to-value map; fTracerParameterDuplicates has the same
	 * shape but holds displaced values.
	 */
	private Map fTracerParameters = new HashMap();
	private Map fTracerParameterDuplicates = new HashMap();

	// Do not construct without friendship.
	TracerClassMapping() {
	}

	// Record the tracer and validator classes for the shorthand, noting conflicts

	public void addMapping(TracerName shorthand, IClassName tracerClass,
			IClassName validationClass) {
			// Example: adding tracer class A and then B for one shorthand stores B and records A
			// as a conflict, while adding A twice records nothing.
			IClassName curTracerClass = getMapping(shorthand);	
			if ((curTracerClass != null) &&
					(! curTracerClass.equals(tracerClass)))
				setMappingDuplicate(shorthand, curTracerClass);
			setMapping(shorthand, tracerClass);
			// Validator conflicts are tracked separately, so the same tracer class with two
			// different validators still fails validation.
			IClassName curValidationClass = getValidatorName(shorthand);
			if ((curValidationClass != null) &&
					(! curValidationClass.equals(validationClass)))
				setValidatorNameDuplicate(shorthand, curValidationClass);
			setValidatorName(shorthand, validationClass);
	}

	public void addOrdering(TracerName shorthand, int ordering) {
		Integer newOrdering = new Integer(ordering);
		// Integer.equals compares values, so re-adding the same ordering number is not a conflict.
		Integer currentOrdering = (Integer) fTracerOrderings.get(shorthand);
		if ((currentOrdering != null) &&
			(! currentOrdering.equals(newOrdering)))
			fTracerOrderingDuplicates.put(shorthand, currentOrdering);
		fTracerOrderings.put(shorthand, newOrdering);
	}

	public void addParameter(TracerName shorthand, String key, String value) {
		// Creates the per-shorthand map on first use.
		Map tracerMap = (Map) fTracerParameters.get(shorthand);
		if (tracerMap == null) {
			tracerMap = new HashMap();
			fTracerParameters.put(shorthand, tracerMap);
		}
		String currentValue = (String) tracerMap.get(key);
		// Conflicts are per key: different keys under one shorthand never clash, but one key given
		// two values does.
		if ((currentValue != null) &&
				(! currentValue.equals(value))) {
			Map duplicateMap = (Map) fTracerParameterDuplicates.get(shorthand);
			if (duplicateMap == null) {
				duplicateMap = new HashMap();
				fTracerParameterDuplicates.put(shorthand, duplicateMap);
			}
			duplicateMap.put(key, currentValue);
		}
		tracerMap.put(key, value);
	}
	
	/**
	 * Falls back to defaultOrdering when addOrdering was never called for this shorthand.
	 */
	public int getTracerOrdering(TracerName source, int defaultOrdering) {
		Integer result = (Integer) fTracerOrderings.get(source);
		if (result == null)
			return defaultOrdering;
		return result.intValue();
	}

	public Map getTracerParameters(TracerName source) {
		// Returns the stored inner map, or null when no parameter was added for the shorthand.
		return (Map) fTracerParameters.get(source);		
	}
	
	// Since you may not have a tracer class for a shorthand
	// you must use has mapping before attempting to calculate
	// the name

	public IClassName getMapping(TracerName source) {
		return (IClassName) fMapping.get(source);
	}

	private void setMapping(TracerName source, IClassName value) {
		fMapping.put(source, value);
	}

	public boolean hasMapping(TracerName source) {
		return (getMapping(source) != null);
	}

	private void setMappingDuplicate(TracerName source, IClassName value) {
		fDuplicates.put(source, value);
	}

	private IClassName getValidatorName(TracerName source) {
		return (IClassName) fValidationClassNames.get(source);
	}

	private void setValidatorName(TracerName source, IClassName validator) {
		fValidationClassNames.put(source, validator);
	}

	private void setValidatorNameDuplicate(TracerName source, IClassName validator) {
		fValidationDuplicates.put(source, validator);
	}

	public IMethodTracerValidator getValidator(TracerName source) {
		return (IMethodTracerValidator) fValidationClasses.get(source);
	}

	/**
	 * Resolves every recorded validator class name. It loads the class, checks that it implements
	 * IMethodTracerValidator, and creates an instance with its no-argument constructor. Any
	 * failure throws ValidationException naming the class, and validators stored before the
	 * failure remain.
	 */
	private void loadValidators() throws ValidationException {
		Iterator iterator = fValidationClassNames.keySet().iterator();
		while (iterator.hasNext()) {
			TracerName tracerName = (TracerName) iterator.next();
			IClassName validationClassName = getValidatorName(tracerName);
			Class validationClass = null;
			try {
				// The single-argument Class.forName resolves the name through the class loader of
				// this class.
				validationClass = Class.forName(validationClassName.getReflectionFriendlyQualifiedNameString());
			} catch (Throwable t) {
				throw new ValidationException(new FormattedLocalizableMessage(
					"Diagnos_Exception_Invalid_Settings_Cannot_Load_Validation_Class",
					validationClassName.getReflectionFriendlyQualifiedNameString(),
					t.toString()));
			}
			// Checked before instantiation, so a class of the wrong type is reported as its own
			// error rather than as a cast failure.
			if (!IMethodTracerValidator.class.isAssignableFrom(validationClass)){
				throw new ValidationException(new FormattedLocalizableMessage(
					"Diagnos_Exception_Invalid_Settings_Invalid_Validation_Class",
					validationClassName.getReflectionFriendlyQualifiedNameString()));
			}
			IMethodTracerValidator validator = null;
			try {
				validator = (IMethodTracerValidator) validationClass.newInstance();
			} catch (Throwable t) {
				throw new ValidationException(new FormattedLocalizableMessage(
					"Diagnos_Exception_Invalid_Settings_Cannot_Instantiate_Validation_Class",
					validationClassName.getReflectionFriendlyQualifiedNameString(),
					t.toString()));
			}
			fValidationClasses.put(tracerName, validator);
		}
	}

	public void IValidatable_validate(int validationConstraintFlags)
			throws ValidationException {
		// The constraint flags are ignored; validation always runs in full.
		IValidatable_validate();
	}

	public void IValidatable_validate() throws ValidationException {
		// Checks run in a fixed order and stop at the first failure: tracer class conflicts, then
		// validator conflicts, then ordering conflicts and orderings without a mapping, then
		// parameter conflicts and parameters without a mapping.
		if (!fDuplicates.isEmpty()) {
			throw new ValidationException(
				new FormattedLocalizableMessage(
					"Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Mappings",
					buildMappingList(fDuplicates.keySet().iterator()),
					false));
		}
		
		if (!fValidationDuplicates.isEmpty()) {
			throw new ValidationException(
				new FormattedLocalizableMessage(
					"Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Validation_Classes",
					buildMappingList(fValidationDuplicates.keySet().iterator()),
					false));			
		}

		if (!fTracerOrderingDuplicates.isEmpty()) {
			throw new ValidationException(
					new FormattedLocalizableMessage(
						"Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Orderings",
						buildMappingList(fTracerOrderingDuplicates.keySet().iterator()),
						false));				
		}
		
		// An ordering is only meaningful for a shorthand that has a tracer class.
		Iterator iterator = fTracerOrderings.keySet().iterator();
		while (iterator.hasNext()) {
			TracerName shorthand = (TracerName) iterator.next();
			if (!hasMapping(shorthand))
				throw new ValidationException(
						new FormattedLocalizableMessage(
							"Diagnos_Exception_Invalid_Settings_Tracer_Ordering_Without_Mapping",
							shorthand.toString(),
							false));				
		}

		if (!fTracerParameterDuplicates.isEmpty()) {
			throw new ValidationException(
					new FormattedLocalizableMessage(
						"Diagnos_Exception_Invalid_Settings_Conflicting_Tracer_Parameters",
						buildMappingList(fTracerParameterDuplicates.keySet().iterator()),
						false));				
		}
		
		iterator = fTracerParameters.keySet().iterator();
		while (iterator.hasNext()) {
			TracerName shorthand = (TracerName) iterator.next();
			if (!hasMapping(shorthand))
				throw new ValidationException(
						new FormattedLocalizableMessage(
							"Diagnos_Exception_Invalid_Settings_Tracer_Parameter_Without_Mapping",
							shorthand.toString(),
							false));				
		}

		// Validators are loaded last, so no class is loaded while the settings are still
		// inconsistent.
		loadValidators();
	}
	
	/**
	 * Joins the elements' toString values with ", ". Keys X and Y give "X, Y", and an empty
	 * iterator gives an empty string. Order follows HashMap iteration, not insertion.
	 */
	private String buildMappingList(Iterator listElements) {
		StringBuffer list = new StringBuffer();
		boolean firstElement = true;
		while (listElements.hasNext()) {
			if (!firstElement)
				list.append(", ");
			String element = listElements.next().toString();
			list.append(element);
			firstElement = false;
		}
		
		return list.toString();
	}

	// Debugging hooks

	int debug_getMappingCount() {
		// Counts shorthands with a tracer class, not the conflicts recorded.
		return fMapping.size();
	}

	IClassName debug_getValidatorName(TracerName source) {
		return getValidatorName(source);
	}
}
