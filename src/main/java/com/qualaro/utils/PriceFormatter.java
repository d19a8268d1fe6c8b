/*
 * Turns float amounts into display strings and rounded values, driven by static settings in
 * FeatureFlags, the two separator fields here and preferences read through PrefsStore.
 * formatPrice, formatPriceWithWholeOption and formatPriceRoundedDown all call
 * formatPriceWithOptions. That method converts the currency, picks a number pattern, sets the
 * fraction digits and rounding, then wraps the number in the price template. It can also overwrite
 * the shared price format through FeatureFlags.setPriceFormat, and later calls then see the new
 * format.
 */
package com.qualaro.utils;

import app.shop.addons.CurrencyRates;
import app.core.data.prefs.PrefsStore;
import app.core.model.AppConstants;
import app.core.model.FeatureFlags;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PriceFormatter {

    /**
     * Only the first character of each is used, and an empty string keeps the default locale's
     * symbol.
     */
    public static String groupingSeparator = "";
    public static String decimalSeparator = "";

    public static float roundToCurrencyDecimals(float value) {
        try {
            NumberFormat decimalFormat = new DecimalFormat("##.###");
            decimalFormat.setMinimumIntegerDigits(1);
            decimalFormat.setRoundingMode(RoundingMode.DOWN);
            // With -1 the value is returned exactly as passed in.
            if (FeatureFlags.currencyDecimalPlaces != -1) {
                // 1 to 4 places get a fixed-width pattern; any other count keeps the default one
                switch (FeatureFlags.currencyDecimalPlaces) {
                    case 4:
                        decimalFormat = new DecimalFormat("##.0000");
                        break;
                    case 3:
                        decimalFormat = new DecimalFormat("##.000");
                        break;
                    case 2:
                        decimalFormat = new DecimalFormat("##.00");
                        break;
                    case 1:
                        decimalFormat = new DecimalFormat("##.0");
                        break;
                    default:
                        break;
                }
                // The pattern formats with the default locale's symbols, so the result is parsed
                // back with the same format to accept that locale's decimal separator.
                String formatted = decimalFormat.format(value);
                // Example with 2 places: 1.239 gives "1.24" and then 1.24f, because the fixed
                // patterns replace the DOWN-rounding format built above and use DecimalFormat's
                // default half-even rounding.
                value = decimalFormat.parse(formatted).floatValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String formatDiscount(Float discount) {
        // %.0f rounds half-up in the default locale, so 12.5 gives "13", which the fallback
        // template turns into "13% OFF".
        String value = String.format("%.0f", discount);
        String discountFormat = LanguageManager.translateOrDefault("def_key_discount_format", "{{amount}}% OFF");
        return discountFormat.replace("{{amount}}", value);
    }

    public static String formatPriceRoundedDown(Float value) {
        return formatPriceWithOptions(value, false, true);
    }

    public static String extractNumber(String str) {
        StringBuffer sb = new StringBuffer();
        // The decimal alternative is tried first so "299.50" stays whole; every match is
        // concatenated, so "Rs 1,299.50" yields "1299.50" and text without digits yields an empty
        // string.
        Pattern p = Pattern.compile("(\\d+\\.\\d+)|(\\d+)");
        Matcher m = p.matcher(str);
        while (m.find()) {
            String number = m.group();
            sb.append(number);
        }
        return sb.toString();
    }

    public static String formatPrice(Float value) {
        return formatPriceWithWholeOption(value, false);
    }

    public static String formatPriceWithWholeOption(Float value, Boolean isWoleNumber) {
        return formatPriceWithOptions(value, isWoleNumber, false);
    }

    public static String formatPriceWithOptions(Float value, Boolean isWhole, Boolean shouldDown) {
        if (FeatureFlags.multiCurrencyEnabled) {
            try {
                String baseCurrency = CurrencyRates.baseCurrency;
                String selectedCurrency = PrefsStore.getString("selected_currency_code");
                if (selectedCurrency.length() > 0 && CurrencyRates.rates != null) {
                    JSONObject object = CurrencyRates.rates;
                    double conversionCurrencyRate = object.getDouble(baseCurrency);
                    double selectedCurrencyRate = object.getDouble(selectedCurrency);

                    // The amount is scaled by the base currency's rate and divided by the selected
                    // one: rates 2.0 and 4.0 turn 10 into 5.0. A missing rate key throws before
                    // value is reassigned, so the amount stays unconverted.
                    double priceValue = value * conversionCurrencyRate;
                    value = (float) (priceValue / selectedCurrencyRate);

                    // Switch to the selected currency's price format
                    String currencyFormat = PrefsStore.getString("selected_currency_format");
                    if (currencyFormat.length() > 0) {
                        FeatureFlags.setPriceFormat(currencyFormat);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        NumberFormat decimalFormat;
        try {
            DecimalFormatSymbols formatSymbol = DecimalFormatSymbols.getInstance();
            if (decimalSeparator.length() > 0) {
                formatSymbol.setDecimalSeparator(decimalSeparator.charAt(0));
            }
            if (groupingSeparator.length() > 0) {
                formatSymbol.setGroupingSeparator(groupingSeparator.charAt(0));
                // Custom grouping picks one of two patterns by DEFAULT_COUNTRY; the locale-format
                // branch below ignores both custom separators, and the plain pattern has no
                // grouping.
                if (AppConstants.DEFAULT_COUNTRY.equalsIgnoreCase("IN")) {
                    decimalFormat = new DecimalFormat("##,##,###.###", formatSymbol);
                } else {
                    decimalFormat = new DecimalFormat("#,###,###.###", formatSymbol);
                }
            } else if (FeatureFlags.isCurrencyCommaEnabled()) {
                decimalFormat = NumberFormat.getInstance(Locale.getDefault());
            } else {
                decimalFormat = new DecimalFormat("##.###", formatSymbol);
            }
        } catch (Exception e) {
            e.printStackTrace();
            decimalFormat = new DecimalFormat("##.###");
        }
        // A whole-number request wins over currencyDecimalPlaces, so with 2 places 5 formats as
        // "5" when whole and "5.00" otherwise; with -1 the format's own limits apply, such as at
        // most three fraction digits for "##.###".
        decimalFormat.setMinimumIntegerDigits(1);
        if (isWhole) {
            decimalFormat.setMaximumFractionDigits(0);
            decimalFormat.setMinimumFractionDigits(0);
        } else if (FeatureFlags.currencyDecimalPlaces != -1) {
            decimalFormat.setMaximumFractionDigits(FeatureFlags.currencyDecimalPlaces);
            decimalFormat.setMinimumFractionDigits(FeatureFlags.currencyDecimalPlaces);
        }
        if (shouldDown) {
            // With 2 places, 5.129 becomes "5.12" under DOWN instead of the default "5.13".
            decimalFormat.setRoundingMode(RoundingMode.DOWN);
        }

        String price = decimalFormat.format(value);
        try {
            // Example: the template "${{amount}}" and "5.00" give "$5.00"; without the placeholder
            // the template becomes a prefix and getrPriceFormat a suffix.
            if (FeatureFlags.getPriceFormat().contains("{{amount}}")) {
                price = FeatureFlags.getPriceFormat().replace("{{amount}}", price);
            } else {
                String priceFormat = FeatureFlags.getPriceFormat();
                String priceSuffix = FeatureFlags.getrPriceFormat();
                price = priceFormat + price + priceSuffix;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return price;
    }
}
