/*
 * Shared constants for business definitions: the feedback module named BizDef, and one
 * operation-type instance for each operation text.
 */
package com.dorratra.introscope.agent.bizdef.constants;

import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.types.BizOperationType;
import com.dorratra.util.feedback.Module;

/**
 * The business definition module and the operation types of its rules; the texts are the names
 * BizHttpRulePattern resolves to operations.
 */
public interface KBizConstants {
    public static final Module kBizDefModule = new Module("BizDef");

    /**
     * Each operation text is created once here, so rules and operations can refer to these shared
     * instances instead of building their own.
     */
    public static final IBizOperationType kBizSimpleMatchOperationType = new BizOperationType("SIMPLE_MATCH_VALUE_OPERATION");
    public static final IBizOperationType kBizNameNotExistsOperationType = new BizOperationType("NAME_NOT_EXISTS_OPERATION");
    public static final IBizOperationType kBizRegexValueOperationType = new BizOperationType("REGEX_VALUE_OPERATION");
    public static final IBizOperationType kBizUndefinedOperationType = new BizOperationType("UNDEFINED_OPERATION");
    public static final IBizOperationType kBizLiteralNameOperationType = new BizOperationType("LITERAL_NAME_OPERATION");
    public static final IBizOperationType kBizRegexNameOperationType = new BizOperationType("REGEX_NAME_OPERATION");
}
