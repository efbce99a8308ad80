// Stand-in for Account Kit's PhoneNumber: the phone number from the system property reader.signin.phone, as text.
package com.facebook.accountkit;

public class PhoneNumber {
    private final String number;

    public PhoneNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
