/*
 * Fetches weather data and uploads device data over HTTP, decoding the JSON replies with Gson or
 * org.json. Each method sends a blocking request through HttpHelper and returns null when any step
 * throws, including the case where HttpHelper returns null and the body access fails. The world
 * lookup chains fallbacks: first its own endpoint, then the second domestic lookup, which itself
 * retries with the parent code, then a configurable endpoint.
 */
package com.android.rcc.NetManager;

import android.util.Log;

import com.android.rcc.model.GBWeather;
import com.android.rcc.model.GBWeatherData;
import com.android.rcc.model.Weather;
import com.android.rcc.model.WeatherReturn;
import com.android.rcc.model.uoLoadBackInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil {

    //国内
    public static Weather getWeatherCity(String cityCode) {
        String url;
        String json;
        url = "http://www.msece.com/waether/src/areaDate/"+cityCode+".json";
        Gson gson = new Gson();
        try {
            Response response = HttpHelper.get(url);
            json = response.body().string();
            return gson.fromJson(json, Weather.class);
        } catch (Exception e) {
            Log.e("HttpUtil", e.toString());
            return null;
        }

    }

    //国内新版高德地图
    public static GBWeather getGDWeatherCity(String cityCode) {
        String url;
        String json;
        url = "https://restapi.amap.com/v3/weather/weatherInfo?city="+cityCode+"&key=YOUR_AMAP_KEY";
        Gson gson = new Gson();
        try {
            Response response = HttpHelper.get(url);
            json = response.body().string();
            return gson.fromJson(json, GBWeather.class);
        } catch (Exception e) {
            Log.e("HttpUtil", e.toString());
            // The retry runs only when the first attempt throws; a reply that parses but reports
            // failure is returned as is.
            try {
                // 退回到上级行政区编码（末两位置为00）
                String strCityCode = cityCode.substring(0,cityCode.length()-2)+"00";
                url = "https://restapi.amap.com/v3/weather/weatherInfo?city="+strCityCode+"&key=YOUR_AMAP_KEY";
                Response response2 = HttpHelper.get(url);
                String jsonTemp = response2.body().string();
                return gson.fromJson(jsonTemp, GBWeather.class);
            } catch (Exception ex) {
                Log.e("HttpUtil", ex.toString());
                ex.printStackTrace();
                return null;
            }
        }
    }

    //国外
    public static GBWeather getWorldWeatherCity(String cityCode) {
        String url2 = "https://v0.tianqiapi.com/?version=day&unit=m&language=zh&appid=YOUR_APP_ID&appsecret=YOUR_APP_SECRET&query="+cityCode;

        GBWeather weather = new GBWeather();
        String json;
        //先尝试全球天气接口url2
        try {
            json = HttpHelper.get(url2).body().string();
            JSONObject jsonObject = new JSONObject(json);
            // errcode is read as a string, so a missing key throws and falls through to the
            // fallbacks like any other failure.
            if ("0".equalsIgnoreCase(jsonObject.getString("errcode"))) {
                JSONObject info = jsonObject.getJSONObject("day");
                JSONArray jsonArray = info.getJSONArray("hours");
                // Only the first hourly entry is kept: its weather text and temperature fill a
                // single lives item, and status is set to 1.
                JSONObject info1 = (JSONObject) jsonArray.get(0);
                String wea = info1.getString("wea");
                String tem = info1.getString("tem");
                //处理数据
                weather.setStatus("1");
                GBWeatherData gbWeatherData = new GBWeatherData();
                gbWeatherData.setWeather(wea);
                gbWeatherData.setTemperature(tem);
                List<GBWeatherData> list = new ArrayList<>();
                list.add(gbWeatherData);
                weather.setLives(list);
            } else {
                throw new Exception("获取全球天气异常");
            }
        } catch (Exception e) {
            //高德地图尝试及自建接口获取
            weather = getGDWeatherCity(cityCode);
            if (weather == null) {
                try {
                    // The last URL comes from the keepband.weather.url system property, with a
                    // built-in default; if this also fails, weather stays null.
                    String res = System.getProperty("keepband.weather.url", "http://weather.example/weather")+"?cityCode="+cityCode;
                    Response response = HttpHelper.get(res);
                    String jsonTemp = response.body().string();
                    weather = new Gson().fromJson(jsonTemp, GBWeather.class);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                return weather;
            }
        }
        return weather;
    }

    /**
     * Queries by city name rather than by code and decodes into WeatherReturn; any failure returns
     * null.
     */
    public static WeatherReturn getBDWeatherCity(String cityName) {
        String url;
        String json;
        url = "http://api.map.baidu.com/telematics/v3/weather_curr?location="+cityName+"&output=json&ak=YOUR_BAIDU_AK";
        Gson gson = new Gson();
        try {
            Response response = HttpHelper.get(url);
            json = response.body().string();
            return gson.fromJson(json, WeatherReturn.class);
        } catch (Exception e) {
            Log.e("HttpUtil", e.toString());
            return null;
        }

    }

    //上传数据
    public static uoLoadBackInfo uploadBasicInfo(Map<String, String> map) {
        String url;
        String json;
        url = "http://upload.example:9004/bracelet/api/device/upload";
        Gson gson = new Gson();
        try {
            // Sends the map as a form-encoded POST. A null Response from HttpHelper makes the body
            // access throw, so the method returns null.
            Response response = HttpHelper.post(url, map);
            json = response.body().string();
            return gson.fromJson(json, uoLoadBackInfo.class);
        } catch (Exception e) {
            Log.e("HttpUtil", e.toString());
            return null;
        }

    }
}
