/*
 * Holds a method matcher together with its tracer class, its tracer parameter string and a
 * parameter-access flag, none of which is changed after construction. equals, hashCode and
 * toString all cover the same four fields.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;

public class MethodMatcherInfo
{

    private IMethodMatcher fMethodMatcher;
    private String fParams;
    private boolean fParamAccess;
    private IClassName fTracerClass;

    public MethodMatcherInfo(IMethodMatcher method, String params, boolean paramAccess, IClassName tracerClass)
    {
        this.fMethodMatcher = method;
        this.fParams = params;
        this.fParamAccess = paramAccess;
        this.fTracerClass = tracerClass;
    }

    public IMethodMatcher getMethodMatcher()
    {
        return fMethodMatcher;
    }

    public String getTracerParams()
    {
        return fParams;
    }

    public boolean getParamAccessFlag()
    {
        return fParamAccess;
    }

    public IClassName getTracerClass()
    {
        return fTracerClass;
    }

    public int hashCode()
    {
        int initialValue = 17;
        // Mixes the four fields into a starting value of 17. The matcher's hashCode is called
        // directly, so a null matcher throws here.
        initialValue = HashCodeUtils.accumulateHashCode(initialValue, fMethodMatcher.hashCode());
        initialValue = HashCodeUtils.accumulateHashCode(initialValue, fParams);
        initialValue = HashCodeUtils.accumulateHashCode(initialValue, fParamAccess);
        initialValue = HashCodeUtils.accumulateHashCode(initialValue, fTracerClass);
        return initialValue;
    }

    public boolean equals(Object o)
    {
        // The cast assumes the argument is a MethodMatcherInfo; the fields are then compared in
        // the order matcher, flag, params, tracer class.
        MethodMatcherInfo param = (MethodMatcherInfo)o;
        if (!getMethodMatcher().equals(param.getMethodMatcher()))
        {
            return false;
        }
        if (getParamAccessFlag() != param.getParamAccessFlag())
        {
            return false;
        }

        // Tracer params may be null: two nulls compare equal, while null against a non-null value
        // does not.
        if (getTracerParams() != null)
        {
            if (!getTracerParams().equals(param.getTracerParams()))
            {
                return false;
            }
        }
        else if (param.getTracerParams() != null)
        {
            return false;
        }

        // The tracer class must be non-null on this side, since its equals is called directly.
        if (!getTracerClass().equals(param.getTracerClass()))
        {
            return false;
        }

        return true;
    }

    public String toString()
    {
        // Builds one line per field. The tracer class is printed in its reflection-friendly
        // qualified form.
        StringBuffer info = new StringBuffer();
        info.append("Method Matcher Info :" + fMethodMatcher.toString());
        info.append("\nTracer Params :" + fParams);
        info.append("\nNeeds Parameter Access :" + fParamAccess);
        info.append("\nTracer Class :" + fTracerClass.getReflectionFriendlyQualifiedNameString());

        return info.toString();
    }
}
