/*
 * Wraps a wildcard pattern string and derives regex-ready forms of it on demand. In those forms
 * each '*' becomes the capture group "(.*)", some forms first backslash-escape regex
 * metacharacters, and some are lowercased. Each derived form is computed on its first request and
 * cached in its own field, so later calls return the same string. Equality, hash code and string
 * form depend only on the raw pattern, so two wrappers of the same text act as the same map key.
 */
package com.dorratra.introscope.agent.bizdef;

/**
 * Convenience class that encapsulates common urls mapping patterns related
 * functionality.
 */
public final class BizDefEncapsulatedPattern {
    /**
     * The raw pattern as given; every derived form below is computed from it, and it alone decides
     * equality and hashing.
     */
    private final String fPattern;
    /**
     * These fields are filled lazily on first request and then returned unchanged; null means the
     * form has not been computed yet.
     */
    private String fReplacedEscapedPattern;
    private String fReplacedPattern;
    private String fToLowerCasePattern;
    private String fToLowerCaseReplacedPattern;
    private String fToLowerCaseOnlyPattern;
    
    public BizDefEncapsulatedPattern(String originalPattern)
    {
        fPattern = originalPattern;
    }

    public final String getPattern()
    {
        return fPattern;
    }
    
    /**
     * Replaces only '*' and leaves every other character alone, so "a.b*" becomes "a.b(.*)" and
     * its dot still matches any character when used as a regex.
     */
    public final String getReplacedPattern()
    {
        if( null == fReplacedPattern )
            fReplacedPattern = replace(fPattern, "*", "(.*)");
        
        return fReplacedPattern;
    }
    
    /**
     * Escapes metacharacters before expanding '*', so "a.b*" becomes "a\.b(.*)"; in the reverse
     * order the parentheses and dot of the inserted group would be escaped too.
     */
    public final String getReplacedEscapedPattern()
    {
        if( null == fReplacedEscapedPattern )
            fReplacedEscapedPattern = replace(
                    escapeUnsupportedRegexChars(this.getPattern()), "*", "(.*)");
        
        return fReplacedEscapedPattern;
    }

    /**
     * Lowercases the raw pattern before escaping and expanding, so "A.B*" yields "a\.b(.*)"; the
     * result is cached in fToLowerCasePattern.
     */
    public final String getLowerCaseReplacedEscapedPattern()
    {
        if( null == fToLowerCasePattern )
            fToLowerCasePattern = replace(
                    escapeUnsupportedRegexChars(getPattern().toLowerCase()), "*", "(.*)");
        
        return fToLowerCasePattern;
    }

    public final String getLowercaseOnlyPattern()
    {
        if ( null == fToLowerCaseOnlyPattern )
            fToLowerCaseOnlyPattern = getPattern().toLowerCase();
        return fToLowerCaseOnlyPattern;
    }

    /**
     * Built from the unescaped replaced form, so "A.B*" gives "a.b(.*)"; lowercasing leaves the
     * inserted "(.*)" unchanged.
     */
    public final String getLowercaseReplacedPattern()
    {
        if ( null == fToLowerCaseReplacedPattern )
            fToLowerCaseReplacedPattern = getReplacedPattern().toLowerCase();
        return fToLowerCaseReplacedPattern;
    }
    
    private final static String escapeUnsupportedRegexChars( String clearText )
    {
        // A capacity of twice the input covers the worst case, in which every character receives a
        // backslash.
        StringBuffer result = new StringBuffer(clearText.length()*2);
        char[] chars = clearText.toCharArray();
        
        for ( int x =0; x < clearText.length(); x++ ) {
            if( requiresUnsupportedEscape(chars[x]) )
                result.append("\\");
           
            result.append(chars[x]);
        }
        
        return result.toString();
    }

    /**
     * '*' is not listed, so it passes through escaping untouched and is later expanded by replace.
     */
    private final static boolean requiresUnsupportedEscape(char inputCharacter)
    {
        switch( inputCharacter )
        {
            case '$':
            case '&':
            case '(':
            case ')':
            case '+':
            case '-':
            case '.':
            case '?':
            case '[':
            case '\\':
            case ']':
            case '^':
            case '{':
            case '|':
            case '}':
                return true;
                
            default:
                return false;
        }
    }
    
    /**
     * Scans left to right for non-overlapping occurrences and copies the text between them plus
     * the replacement, so "a*b*" with "*" gives "a(.*)b(.*)"; a null source yields the empty
     * string rather than null.
     */
    private final static String replace(String source, String pattern, String replace)
    {
        if ( source != null ) {
            int len = pattern.length();
            StringBuffer sb = new StringBuffer(len*2);
            int found = -1;
            int start = 0;

            while( (found = source.indexOf(pattern, start)) != -1 ) {
               sb.append(source.substring(start, found));
               sb.append(replace);
               // Resuming after the match means inserted replacement text is never searched again.
               start = found + len;
            }

            sb.append(source.substring(start));

            return sb.toString();
        } else {
            return "";
        }
    }
    

    public final String toString()
    {
        return fPattern;
    }

    /**
     * Compares only the raw pattern and ignores which derived forms happen to be cached.
     */
    public final boolean equals( Object obj )
    {
        return obj instanceof BizDefEncapsulatedPattern
                && fPattern.equals(((BizDefEncapsulatedPattern) obj).fPattern);
    }
    
    public final int hashCode()
    {
        return fPattern.hashCode();
    }
}
