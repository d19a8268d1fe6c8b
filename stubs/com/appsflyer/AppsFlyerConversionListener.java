// Stand-in for AppsFlyer's conversion listener (not served on Maven Central), with the scrambled
// method names the app implements: conversion data and attribution results, and their failures.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void a(Map<String, String> conversionData);

    void a(String error);

    void b(Map<String, String> attributionData);

    void b(String error);
}
