/*
 * Builds, from the tracers of a compiler settings builder, a map from each loaded interface or
 * superclass named by an inherited class matcher to the compound matcher and tracer group pairs
 * that refer to it. The constructor does all the work: generateClassTracerMapping rewrites each
 * tracer's matcher into a mutable DGCompoundClassMatcher where needed, and processClassMatcher
 * walks each compound, looks the named classes up in the ClassRepository and hands them to
 * addMappings. Because the compounds are set back on the tracer builders, matchers later added to
 * them change the settings those builders generate.
 */
package com.dorratra.introscope.autoprobe.inherit;

import com.dorratra.diagnos.cmp.classmatcher.DGCompoundClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.DGInheritedClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.FixedCompoundClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassMatcherRepository {

	/**
	 * Keyed by Class; because OneToManyMap.put appends, each value is a List of
	 * ClassMatcherTracerGroupMapping, one entry per compound and group that reached that class.
	 */
	private Map fClassTracerMapping = new OneToManyMap();
	private ClassRepository fClassRepository;
	private IModuleFeedbackChannel fFeedback;

	public ClassMatcherRepository(CompilerSettingsBuilder settingsBuilder,ClassRepository classRepository,IModuleFeedbackChannel feedback) {
		fClassRepository = classRepository;
		fFeedback = feedback;
		generateClassTracerMapping(settingsBuilder);
	}

	private void generateClassTracerMapping(CompilerSettingsBuilder settingsBuilder) {
		fFeedback.debug("Generating class trace mapping");
		// A later tracer with a matcher equal to an earlier one takes the matcher made for the
		// first, so exact matchers added later apply to both; each matcher and group is mapped once.
		Map classMatchers = new HashMap();
		Set mapped = new HashSet();
		Iterator iterator = settingsBuilder.getTracerIterator();
		while(iterator.hasNext()) {
			MethodTracerBuilder methodTracerBuilder = (MethodTracerBuilder)iterator.next();
			IClassMatcher classMatcher = methodTracerBuilder.getClassMatcher();
			IClassMatcher converted = (IClassMatcher)classMatchers.get(classMatcher);
			if (converted != null) {
				methodTracerBuilder.setClassMatcher(converted);
			} else {
				// An inherited matcher is wrapped in a new compound holding only it, giving a
				// container that exact matchers can later be added to.
				if (classMatcher instanceof DGInheritedClassMatcher) {
					DGCompoundClassMatcher compoundMatcher = new DGCompoundClassMatcher();
					compoundMatcher.addClassMatcher(classMatcher);
					fFeedback.debug("setting compound class matcher for the inherited class matcher");
					methodTracerBuilder.setClassMatcher(compoundMatcher);
				}
				// The fixed compound is replaced by the mutable copy it generates; any other
				// matcher type stays on the builder unchanged and is cached as itself.
				if (classMatcher instanceof FixedCompoundClassMatcher) {
					DGCompoundClassMatcher compoundMatcher = ((FixedCompoundClassMatcher) classMatcher).generateMutableMatcher();
					fFeedback.debug("converting to dg compound class matcher from fixed compound class matcher");
					methodTracerBuilder.setClassMatcher(compoundMatcher);
				}
				classMatchers.put(classMatcher, methodTracerBuilder.getClassMatcher());
			}

			IClassMatcher matcher = methodTracerBuilder.getClassMatcher();
			// The pair of matcher and the builder's flag, a TracerGroupBuilder, is the key;
			// Set.add is false for a pair already seen, and non-compound matchers never enter the
			// set because of the short-circuit.
			if (matcher instanceof DGCompoundClassMatcher && mapped.add(Arrays.asList(new Object[] {matcher, methodTracerBuilder.getFlag()}))) {
				processClassMatcher((DGCompoundClassMatcher)matcher, methodTracerBuilder.getFlag());
			}
		}
	}

	/**
	 * Nested compounds are walked depth first with the same group, so an inherited matcher inside
	 * a nested compound is mapped to that nested compound, not to the outer one.
	 */
	private void processClassMatcher(DGCompoundClassMatcher compoundClassMatcher, TracerGroupBuilder tracerGroup) {
        Iterator classMatcherItr = compoundClassMatcher.getClassMatchers();
		while(classMatcherItr.hasNext()) {
			IClassMatcher innerClassMatcher = (IClassMatcher)classMatcherItr.next();
			if (innerClassMatcher instanceof DGCompoundClassMatcher) {
				processClassMatcher((DGCompoundClassMatcher)innerClassMatcher,tracerGroup);
			}
		    if (innerClassMatcher instanceof DGInheritedClassMatcher) {
                DGInheritedClassMatcher inheritedClassMatcher = (DGInheritedClassMatcher) innerClassMatcher;
                // get name of the interface or the superclass
                String interfaceName = inheritedClassMatcher.getClassName().getReflectionFriendlyQualifiedNameString();
                fFeedback.debug("Inherited Class Matcher found for interface name -" + interfaceName);
                // Null when no loaded class has this name, and then nothing is mapped; several
                // entries occur when classes of the same name were loaded by different class
                // loaders.
                List matchingClasses = fClassRepository.getMatchingClasses(interfaceName);
                if (matchingClasses!=null) {
                    // map every loaded class with this name to the compound matcher
                    addMappings(matchingClasses,compoundClassMatcher,tracerGroup);
                }

		    }
		}
	}

	private void addMappings(List matchingClasses,DGCompoundClassMatcher compoundClassMatcher,TracerGroupBuilder tracerGroup) {
	    for (int i=0;i<matchingClasses.size();i++){
	        Class matchingClass = (Class) matchingClasses.get(i);
	        //create and add classmatchertracerinfo
            ClassMatcherTracerGroupMapping matcherInfo = new ClassMatcherTracerGroupMapping(compoundClassMatcher, tracerGroup);
            fFeedback.debug("Adding mapping -->"  + matchingClass);
            fClassTracerMapping.put(matchingClass,matcherInfo);
	    }
    }

    /**
	 * @return Returns the classTracerMapping.
	 */
	public Map getClassMappings() {
		// Returns the live field, not a copy, so callers share the repository's state.
		return fClassTracerMapping;
	}

}
