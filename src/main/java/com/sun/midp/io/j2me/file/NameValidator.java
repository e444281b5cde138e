package com.sun.midp.io.j2me.file;

/**
 * Checks file, directory, path and filter names for characters that no name may hold: the control
 * characters below 0x20 and \ : * ? " < > |. A "/" separates folders, so it passes in paths and
 * as the trailing mark of a directory name.
 */
public class NameValidator
{
    private static final String INVALID_CHARS = "\\:*?\"<>|";
    /** In a filter "*" is the wildcard, and a filter names no folder. */
    private static final String INVALID_FILTER_CHARS = "\\:?\"<>|/";
    
    public static boolean isFilenameInvalid( String name )
    {
        return hasInvalidChars( name, INVALID_CHARS );
    }
    
    public static boolean isDirnameInvalid( String name )
    {
        return hasInvalidChars( name, INVALID_CHARS );
    }
    
    public static boolean isPathInvalid( String location )
    {
        return hasInvalidChars( location, INVALID_CHARS );
    }
    
    public static boolean isFilterInvalid( String filter )
    {
        return hasInvalidChars( filter, INVALID_FILTER_CHARS );
    }
    
    /**
     * True when the decoded URL has a "." or ".." segment.
     */
    public static boolean invalidTraverse( String url )
    {
        String[] segments = url.split( "/" );
        for( int i = 0; i < segments.length; i++ )
        {
            if( segments[i].equals( "." ) || segments[i].equals( ".." ) )
                return true;
        }
        return false;
    }
    
    private static boolean hasInvalidChars( String name, String invalid )
    {
        for( int i = 0; i < name.length(); i++ )
        {
            char c = name.charAt( i );
            if( c < 0x20 || invalid.indexOf( c ) != -1 )
                return true;
        }
        return false;
    }
} // NameValidator
