package com.sun.midp.security;

/**
 * Stand-in for the phone runtime's security token, which this module does not ship. The file
 * protocol names it only as a parameter type.
 */
public class SecurityToken {
}
