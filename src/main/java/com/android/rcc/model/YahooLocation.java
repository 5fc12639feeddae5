/*
 * Declares an empty class with no fields or methods.
 */
package com.android.rcc.model;

public class YahooLocation {

}
