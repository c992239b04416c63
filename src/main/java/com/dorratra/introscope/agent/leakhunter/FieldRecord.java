/*
 * Encodes a field as the single string "name!class" so assigned fields can live in a plain sorted
 * String array, and decodes it again. Example: create("com.x.Foo","bar") gives "bar!com.x.Foo".
 * From that, getFieldName returns "bar", getFieldClassName returns "com.x.Foo" and
 * getFullyQualifiedFieldName returns "com.x.Foo.bar".
 */
package com.dorratra.introscope.agent.leakhunter;

final class FieldRecord {
    public static final String[] kZeroLengthAssignedFields = new String[0];
    private static final String kClassAndFieldSeparator = ".";
    private static final String kInternalSeparator = "!";

    private FieldRecord() {}

    public static String create(String fieldClassName, String fieldName) {
        // The name comes first, so a sorted array orders fields by name before class.
        return new StringBuffer().append(fieldName).append(kInternalSeparator).
            append(fieldClassName).toString();
    }

    public static String getFieldClassName(String field) {
        return
            field.substring(field.indexOf(kInternalSeparator) +
                kInternalSeparator.length());
    }

    public static String getFieldName(String field) {
        return field.substring(0, field.indexOf(kInternalSeparator));
    }

    public static String getFullyQualifiedFieldName(String field) {
        int separatorPos = field.indexOf(kInternalSeparator);

        return new StringBuffer(
            field.substring(separatorPos + kInternalSeparator.length())).
                append(kClassAndFieldSeparator).
                    append(field.substring(0, separatorPos)).toString();
    }
}
