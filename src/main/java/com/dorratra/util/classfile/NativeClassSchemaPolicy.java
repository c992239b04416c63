/*
 * Gives callers the schema policy of the running platform, which is always the shared Java policy
 * instance.
 */
package com.dorratra.util.classfile;

import com.dorratra.util.classfile.java.JavaClassSchemaPolicy;

/**
 * The class schema of the platform the code runs on, which is Java's.
 */
public final class NativeClassSchemaPolicy
{
	private NativeClassSchemaPolicy()
	{
	}

	public static IClassSchemaPolicy getNativeClassSchemaPolicy()
	{
		return JavaClassSchemaPolicy.getJavaClassSchemaPolicy();
	}
}
