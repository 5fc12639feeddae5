/*
 * Holds a single WeatherInfo under the field name result.
 */
package com.android.rcc.model;

public class Weather {
    public WeatherInfo result;
}
