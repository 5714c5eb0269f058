/*
 * Holds the service base URL and the subscription endpoint built from it.
 */
package com.io.monkeytracking.Constants;

public class ConstantURL {

    public static String ROOT_URL = "https://service.example/";

    public static String API_SUBSCRIPTIONS = ROOT_URL + "api/subscription";
}
