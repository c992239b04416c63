package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.introscope.agent.transformer.dynamic.IDeepInheritanceHelper;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

/**
 * Matches classes that carry the annotation themselves, or for which the thread's deep inheritance
 * helper answers true.
 */
public class DGDeepInheritedAnnotationClassMatcher extends AImmutableClassMatcher {
	private final IClassName fAnnotationClassName;
	
	public DGDeepInheritedAnnotationClassMatcher(IClassName className) {
		super();
		fAnnotationClassName = className;
	}

	public boolean IClassMatcher_matches(IModeledClass cls) {
		boolean result = cls.containsAnnotation(fAnnotationClassName);
		if(result){
			// we found it! we need to notice that we found a root for an annotation
			// name, then return true
			IDeepInheritanceHelper helper = ThreadLocalClassHelper.getDeepInheritanceHelper();
			// A direct hit matches with or without a helper. The helper, if present, is told that
			// this class is a root for the annotation.
			if(helper != null){
				helper.noticeFoundAnnotationRoot(cls.getClassName(),fAnnotationClassName);
			}
			return result;
		}
		
		/*
		 * we need to notify the thread local that there is a match request 
		 * for this class name, and let the helper decide the answer.
		 */
		IDeepInheritanceHelper helper = ThreadLocalClassHelper.getDeepInheritanceHelper();
		// The helper's answer is returned unchanged. Without a helper, only classes carrying the
		// annotation themselves match.
		if(helper != null){
			return helper.addAnnotationMatchRequest(cls,fAnnotationClassName);
		}
		
		return false;
	}

	/**
	 * Name-only matching is unsupported because annotations need the modeled class.
	 */
	public boolean IClassMatcher_supportsNameMatching() {
		return false;
	}

	public boolean IClassMatcher_matches(IClassName className) {
		return false;
	}

	public IClassName getClassName() {
		return fAnnotationClassName;
	}
	
	public int hashCode() {
		int result = 17;

		result = HashCodeUtils.accumulateHashCode(result, fAnnotationClassName);
		return result;
	}

	public boolean equals(Object obj) {
		if (obj instanceof DGDeepInheritedAnnotationClassMatcher) {
			DGDeepInheritedAnnotationClassMatcher m = (DGDeepInheritedAnnotationClassMatcher) obj;
			return fAnnotationClassName.equals(m.fAnnotationClassName);
		}
		return false;
	}

	public String[] getMatcherKeys() {
		return kAllKeys;
	}
}
