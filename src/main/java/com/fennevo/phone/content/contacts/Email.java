/*
 * Holds an address and an int type in protected fields, with no accessors.
 */
package com.fennevo.phone.content.contacts;

@SuppressWarnings("unused")
public class Email extends CommonDataKind {
    protected String address;
    protected int type;

    protected Email() {}
}
