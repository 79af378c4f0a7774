/*
 * Holds a formatted address, its type and label, and its parts from street to country, in
 * protected fields without getters.
 */
package com.fennevo.phone.content.contacts;

@SuppressWarnings("unused")
public class StructuredPostal extends CommonDataKind {
    protected String formattedAddress;
    protected int type;
    protected String label;
    protected String street;
    protected String pobox;
    protected String neighborhood;
    protected String city;
    protected String region;
    protected String postcode;
    protected String country;

    protected StructuredPostal() {}
}
