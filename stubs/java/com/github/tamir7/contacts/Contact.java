// Stand-in for the contacts library, which no registry here serves: a contact of the phone, read by Query.
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

public class Contact {
    public enum Field { DisplayName }

    private final String displayName;
    final List<String> phoneNumbers = new ArrayList<>();

    Contact(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }
}
