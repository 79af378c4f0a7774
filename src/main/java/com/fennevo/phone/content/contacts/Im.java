/*
 * Holds data, type, label, protocol and custom protocol in protected fields, with no accessors.
 */
package com.fennevo.phone.content.contacts;

@SuppressWarnings("unused")
public class Im extends CommonDataKind {
    protected String data;
    protected int type;
    protected String label;
    protected int protocol;
    protected String customProtocol;

    protected Im() {}
}
