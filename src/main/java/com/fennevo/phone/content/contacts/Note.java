/*
 * Holds the text of one note Data row attached to a contact.
 */
package com.fennevo.phone.content.contacts;

@SuppressWarnings("unused")
public class Note extends CommonDataKind {
    protected String note;
    
    public String getNote() { return note; }

    protected Note() {}
}
