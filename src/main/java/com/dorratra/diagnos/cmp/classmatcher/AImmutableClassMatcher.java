package com.dorratra.diagnos.cmp.classmatcher;

/**
 * Objects that extend this abstract class will *always*
 * declare themselves as being immutable. The code will
 * always return 'this' as the fixed match object.
 */
public abstract class AImmutableClassMatcher implements IClassMatcher {	
	/**
	 * Final, so no subclass can hand out anything but itself as its immutable form.
	 */
	public final IClassMatcher IClassMatcher_generateImmutableMatcher(){
		return this;
	}
}
