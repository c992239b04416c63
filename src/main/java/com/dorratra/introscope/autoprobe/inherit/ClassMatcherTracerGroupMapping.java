/*
 * Pairs a mutable compound class matcher with the tracer group builder it was found under;
 * ClassMatcherRepository stores these per class, and MultipleInheritanceHandler reads both halves
 * when a class fails to match.
 */
package com.dorratra.introscope.autoprobe.inherit;

import com.dorratra.diagnos.cmp.classmatcher.DGCompoundClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.HashCodeUtils;

/**
 * POJO to keep the mapping of compound ClassMatcher to the TracerGroup for this matcher
 * 
 */
public class ClassMatcherTracerGroupMapping {
    private DGCompoundClassMatcher fCompoundClassMatcher;
    private TracerGroupBuilder fTraceGroupBuilder;

    public ClassMatcherTracerGroupMapping(DGCompoundClassMatcher matcher, TracerGroupBuilder builder) {
        super();
        this.fCompoundClassMatcher = matcher;
        this.fTraceGroupBuilder = builder;
    }

    public DGCompoundClassMatcher getClassMatcher() {
        return fCompoundClassMatcher;
    }

    public TracerGroupBuilder getTracerGroupBuilder() {
        return fTraceGroupBuilder;
    }

    /**
     * @return Returns true if the builder is not null.
     */
    public boolean hasTracerGroup() {
        return !(fTraceGroupBuilder == null);
    }

    /**
     * Parts are appended with no separator between them, and the group is shown by the inner name
     * of its name object.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Class Matcher Tracer Group Mapping");
        sb.append("Compound Class Matcher -" + fCompoundClassMatcher);
        sb.append("Tracer Group Builder -" + fTraceGroupBuilder.getName().getName());
        sb.append("\n");
        return sb.toString();
    }
    /**
     * Two mappings are equal when both their matchers and their group builders are equal by those
     * types' own equals.
     */
    public boolean equals(Object obj) {
        ClassMatcherTracerGroupMapping other = (ClassMatcherTracerGroupMapping) obj;
        if (!getClassMatcher().equals(other.getClassMatcher())) {
            return false;
        }
        if (!getTracerGroupBuilder().equals(other.getTracerGroupBuilder())) {
            return false;
        }
        return true;
    }

    /**
     * Starts from 17 and folds in the group's hash, then the matcher's hash, using the same two
     * fields as equals so that equal mappings hash alike.
     */
    public int hashCode() {
        int result = 17;
        result = HashCodeUtils.accumulateHashCode(result, getTracerGroupBuilder().hashCode());
        result = HashCodeUtils.accumulateHashCode(result, getClassMatcher().hashCode());
        return result;
    }

}
