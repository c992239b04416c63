package com.dorratra.diagnos.cmp.log;

/**
 * Represents the details of the current object being logged by the logger
 */
class CurrentCompilerLogDetails {

	public CurrentCompilerLogDetails() {

	}

	/**
	 * Returns null when nothing is held for the calling thread. Each thread sees only its own
	 * value.
	 */
	public CompilerLogDetails getCurrentLogDetails() {
		Object valueObject = this.threadLocal.get();
		return valueObject != null ? (CompilerLogDetails) valueObject : null;
	}

	/**
	 * A second set on the same thread is ignored until clearCurrentLogDetails runs. Callers must
	 * clear when done, or the thread keeps stale details.
	 */
	public void setCurrentLogDetails(CompilerLogDetails value) {
		Object valueObject = this.threadLocal.get();
		// only set when no details are held for this thread yet
		if (valueObject == null) {
			this.threadLocal.set(value);
		}
	}

	public void clearCurrentLogDetails() {
		this.threadLocal.set(null);
	}

	private class MyValue extends ThreadLocal {
		protected Object initialValue() {
			return null;
		}
	};

	private MyValue threadLocal = new MyValue();

	/**
	 * Cached class object of MyValue.
	 */
	static Class myValueClass;

	// make sure the nested MyValue class is loaded
	static {
		try {
			// If the lookup inside classForName fails, it is rethrown as NoClassDefFoundError. The
			// catch below does not intercept that, so class initialization fails.
			Class.forName((myValueClass == null ? (myValueClass = classForName("com.dorratra.diagnos.cmp.log.CurrentCompilerLogDetails$MyValue")) : myValueClass).getName());
		} catch (ClassNotFoundException cnfe) {
		}
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			throw ((NoClassDefFoundError) (new NoClassDefFoundError()).initCause(x));
		}
	}
}
