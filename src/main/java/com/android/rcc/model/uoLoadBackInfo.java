package com.android.rcc.model;

/**
 * The upload endpoint's answer, parsed by HttpUtil.uploadBasicInfo. No caller reads a field of it,
 * so it declares none.
 */
public class uoLoadBackInfo {
}
