/*
 * Stateless helpers used elsewhere in the package. They build an error message for a wrong
 * connection state, map an item type to a product type, parse an invoice id, and draw bounded
 * random numbers. None of them keeps state between calls.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Miscellaneous helper functions.
 */
final class MiscUtils {
    @AnyThread
    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    @NonNull
    public static String buildWrongConnectionStateErrorMessage(
        @Nullable String action,
        @NonNull String expectedState,
        @NonNull IBillingConnectionState currentState
    ) {
        // Capitalize the message when the action ends with a punctuation character
        final boolean endsWithPunctuation = NonEmptyString
            .of(action)
            .flatMap(
                text -> NonEmptyString
                    .of(text.getString().strip())
                    .filter(stripped -> {
                        final String strippedText = stripped.getString();
                        final char c = strippedText.charAt(strippedText.length() - 1);
                        return !Character.isSpaceChar(c) && !Character.isAlphabetic(c) && !Character.isDigit(c);
                    })
            )
            .isPresent();
        return String.format(
            "%s%srong connection state (expected=%s current=%s)",
            action != null ? action : "",
            endsWithPunctuation ? "W" : " w",
            expectedState,
            currentState
        );
    }
    
    @AnyThread
    @NonNull
    public static Optional<String> convPrivonorItemTypeToProductType(String itemType) {
        // Only these two item types, in any letter case, map to "inapp"; every other value gives
        // an empty Optional.
        return OptionalUtils.of(
            itemType.equalsIgnoreCase("virtual_good") ||
            itemType.equalsIgnoreCase("virtual_currency"),
            () -> "inapp"
        );
    }
    
    @SuppressWarnings("UnusedReturnValue")
    @NonNull
    public static Optional<Long> extractInvoiceIdFromResult(@NonNull XPayments.Result paymentResult) {
        // An invoice id that is empty, not numeric or out of long range gives an empty Optional.
        return NonEmptyString.of(paymentResult.getInvoiceId()).flatMap(text -> parseLong(text.getString()));
    }
    
    @NonNull
    public static Optional<Long> parseLong(@Nullable String text) {
        if (TextUtils.isEmpty(text))
            return Optional.empty();
        
        // NumberFormatException, for example from "12a" or a value beyond Long.MAX_VALUE, becomes
        // an empty Optional.
        try {
            return Optional.of(Long.parseLong(text));
        } catch (Exception exc) {
            return Optional.empty();
        }
    }
    
    @AnyThread
    public static float randomInclusive(float end) {
        // nextDouble(end) draws from [0, end) and throws IllegalArgumentException unless end is
        // positive.
        final double number = ThreadLocalRandom.current().nextDouble(end);
        // Values within one ulp of the bound are snapped to the bound so it can be returned too
        return (float) (Math.abs(number - end) <= Math.ulp(end) ? end : number);
    }
    
    @AnyThread
    public static int randomInclusive(int end) {
        // The bound is computed in long, so end = Integer.MAX_VALUE does not overflow; for end = 3
        // the result is 0 to 3 inclusive.
        return (int) ThreadLocalRandom.current().nextLong(end + 1L);
    }
}
