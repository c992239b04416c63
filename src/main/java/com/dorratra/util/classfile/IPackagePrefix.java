package com.dorratra.util.classfile;

/**
 * Held and compared only: equals, hashCode and toString carry its meaning.
 */
public interface IPackagePrefix
{
}
