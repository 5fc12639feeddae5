/*
 * Plain holder for one weather entry, with setters beside the public fields and a toString that
 * prints both.
 */
package com.android.rcc.model;

/**
 * Current conditions: a weather description and the temperature, both strings.
 */
public class GBWeatherData {

    public String weather;
    public String temperature;

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    @Override
    public String toString() {
        // Null fields print as "null", e.g. weather=null, temperature=null.
        return "weather=" + weather + ", temperature=" + temperature;
    }
}
