/*
 * Holds a list of WeatherData entries under the field weather_data.
 */
package com.android.rcc.model;

import java.util.List;

public class WeatherReturn {

    public List<WeatherData> weather_data;
}
