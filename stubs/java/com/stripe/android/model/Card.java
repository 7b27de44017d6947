// Stand-in for Stripe's Card model (com.stripe.android), which no registry here serves: only the
// card number check the app calls, digits and the Luhn check.
package com.stripe.android.model;

public class Card {
    private final String number;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number;
    }

    public boolean validateNumber() {
        if (number == null || !number.matches("[0-9]+")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
