/*
 * Holds a name in parts, from display, given and family names to prefix, suffix and phonetic
 * forms, in protected fields without getters.
 */
package com.fennevo.phone.content.contacts;

@SuppressWarnings("unused")
public class StructuredName extends CommonDataKind {
    protected String displayName;
    protected String givenName;
    protected String familyName;
    protected String prefix;
    protected String middleName;
    protected String suffix;
    protected String phoneticGivenName;
    protected String phoneticFamilyName;

    protected StructuredName() {}
}
