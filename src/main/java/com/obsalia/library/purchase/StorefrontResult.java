/*
 * Storefront country answer for the purchase listener. On success toString gives 1§country, for
 * example 1§DE for country DE; a failure prints as a plain Result.
 */
package com.obsalia.library.purchase;

import com.obsalia.library.util.Result;

public class StorefrontResult extends Result {
    private final String country;

    public StorefrontResult(boolean success, int code, String message, String country) {
        super(success, code, message);

        this.country = country;
    }

    @Override
    public String toString() {
        // Failures use the base Result format. Success is 1§country.
        if (!success) {
            return super.toString();
        }

        return "1§" + country;
    }
}
