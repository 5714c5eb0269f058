/*
 * Holds JavaScript snippets that change client-side routes through the Nuxt router; the address
 * snippet is built from escaped parameters.
 */
package com.io.monkeytracking.Constants;

public class ConstantScript {

    public static String MASTERNODES = "$nuxt.$router.push('/masternodes')";

    public static String POLL = "$nuxt.$router.push('/poll')";

    public static String ADDRESS_DETAIL(String address_id, String currency_name) {
        return "$nuxt.$router.push({name: 'currency_name-address_id', params: {'address_id': '" + escapeJs(address_id) + "', currency_name: '" + escapeJs(currency_name) + "'}})";
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so each added quote backslash is not
        // doubled again: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
