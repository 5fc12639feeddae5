/*
 * Reuses Param's name and value; only the type tells a header from a form field.
 */
package com.realsil.android.keepband.network.http;

/** A request header: a name and a value, like a form field. */
public class Header extends Param {
    public Header(String name, String value) {
        super(name, value);
    }
}
