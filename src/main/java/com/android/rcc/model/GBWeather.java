/*
 * Holds a parsed weather reply, a status string and a list of current-condition entries, with
 * setters beside the public fields.
 */
package com.android.rcc.model;

import java.util.List;

/**
 * A weather answer: status "1" means success, and lives holds the current conditions.
 */
public class GBWeather {

    public String status;
    public List<GBWeatherData> lives;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLives(List<GBWeatherData> lives) {
        this.lives = lives;
    }
}
