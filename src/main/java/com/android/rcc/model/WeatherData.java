/*
 * Holds one weather entry as text fields: date, day and night picture links, temperature, weather
 * and wind.
 */
package com.android.rcc.model;

public class WeatherData {

    public String date;
    public String dayPictureUrl;
    public String nightPictureUrl;
    public String temperature;
    public String weather;
    public String wind;

}
