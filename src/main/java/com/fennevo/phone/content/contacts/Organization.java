/*
 * Holds company, title, department and other text fields with an int type; only the company has a
 * public getter.
 */
package com.fennevo.phone.content.contacts;

@SuppressWarnings("unused")
public class Organization extends CommonDataKind {
    protected String company;
    protected int type;
    protected String label;
    protected String title;
    protected String department;
    protected String jobDescription;
    protected String symbol;
    protected String phoneticName;
    protected String officeLocation;
    protected String phoneticNameStyle;

    public String getCompany() { return company; }

    protected Organization() {}
}
