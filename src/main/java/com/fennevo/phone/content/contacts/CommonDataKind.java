/*
 * Abstract base holding a data row's own id and the id of the contact it belongs to, both readable
 * through getters.
 */
package com.fennevo.phone.content.contacts;

public abstract class CommonDataKind {

    public final static int TYPE_CUSTOM = 0x00;

    protected long id;
    protected long contactId;

    public long getId() {
        return id;
    }

    public long getContactId() {
        return contactId;
    }
}
