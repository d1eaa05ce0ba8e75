// Stand-in for the contacts library, which no registry here serves: the phone's contacts with their numbers,
// read through the ContentResolver and matched by display name.
package com.github.tamir7.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Query {
    private final ContentResolver resolver;
    private String contains;
    private String equalTo;

    Query(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Both where methods ignore the field and match display names only, unlike the contacts
     * library, which filters on the field it is given.
     */
    public Query whereContains(Contact.Field field, Object value) {
        contains = value.toString().toLowerCase(Locale.ROOT);
        return this;
    }

    public Query whereEqualTo(Contact.Field field, Object value) {
        equalTo = value.toString();
        return this;
    }

    public List<Contact> find() {
        Map<String, Contact> found = new LinkedHashMap<>();
        try (Cursor c = resolver.query(Phone.CONTENT_URI, new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String name = c.getString(0);
                if (name == null || (contains != null && !name.toLowerCase(Locale.ROOT).contains(contains))
                        || (equalTo != null && !name.equals(equalTo)))
                    continue;
                if (!found.containsKey(name))
                    found.put(name, new Contact(name));
                found.get(name).phoneNumbers.add(c.getString(1));
            }
        }
        return new ArrayList<>(found.values());
    }
}
