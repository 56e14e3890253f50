package com.zensavel.mobile.utils;

/**
 * Checks a card number: 12 to 19 digits (spaces and dashes ignored) passing the Luhn checksum.
 */
public class CardNumberValidator {
    private final String number;

    public CardNumberValidator(String number) {
        this.number = number.replaceAll("[ -]", "");
    }

    public boolean isValid() {
        if (!number.matches("[0-9]{12,19}")) {
            return false;
        }
        // Luhn: from the right, every second digit is doubled (minus 9 when over 9); the sum
        // must end in 0.
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
