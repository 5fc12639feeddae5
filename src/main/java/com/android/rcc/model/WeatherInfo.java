/*
 * Holds a city's weather fields as strings: city name and id, two temperatures, two images, a time
 * field and the current values.
 */
package com.android.rcc.model;

public class WeatherInfo {
    public String city;
    public String cityid;
    public String temp1;
    public String temp2;
    public String img1;
    public String img2;
    public String ptime;
    //current
    public String temp_curr;
    public String weather_curr;
}
