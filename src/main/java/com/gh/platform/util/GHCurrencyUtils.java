package com.gh.platform.util;

import java.util.Currency;

public class GHCurrencyUtils {
    /**
     * The symbol of an ISO 4217 code in the default locale, e.g. "US$" or "$" for "USD"; the code
     * itself when it is not a currency.
     */
    public static String getCurrencySymbol(String currencyCode) {
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (IllegalArgumentException e) {
            return currencyCode;
        }
    }
}
