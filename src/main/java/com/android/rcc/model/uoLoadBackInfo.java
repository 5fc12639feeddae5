package com.android.rcc.model;

/**
 * The upload endpoint's answer, parsed by HttpUtil.uploadBasicInfo; its fields are not read.
 */
public class uoLoadBackInfo {
}
