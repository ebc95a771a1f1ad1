/*
 * Holds one name-and-number pair and loads the device's contacts off the main thread, turning each
 * non-empty phone number into its own Contact. loadContacts hands a ContactLoader and the context
 * to TaskRunner, and the loader passes its finished list to the ContactsCallback from
 * onPostExecute. equals and hashCode both use name and number, and toString gives the text shown
 * for an entry.
 */
package me.lam.dialer;

import util.TaskRunner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact with several phone numbers becomes several instances that share the same name.
 */
public final class Contact {
    public final String name;
    public final String number;

    public Contact(String name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * Returns at once, and the list arrives later through the callback; the one-element array
     * becomes the loader's varargs, which it reads as contexts[0].
     */
    public static void loadContacts(@NonNull Context context, @NonNull ContactsCallback callback) {
        TaskRunner.execute(
                new ContactLoader(callback),
                new Context[]{context});
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        final Contact contact = (Contact) obj;
        // Null-safe on both fields, so two entries with the same name and number are equal even
        // when the name is null.
        return (name != null ? name.equals(contact.name) : contact.name == null)
                && (number != null ? number.equals(contact.number) : contact.number == null);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // A null field adds 0; for example a null name with number "1" gives 31 * 0 + 49 = 49.
        int result = (name != null ? name.hashCode() : 0);
        result = prime * result + (number != null ? number.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A null or empty name shows the number alone, so name "" and number "123" give "123",
        // while "Ann" and "123" give "Ann (123)".
        if (TextUtils.isEmpty(name)) {
            return number;
        } else {
            return name + " (" + number + ")";
        }
    }

    public interface ContactsCallback {
        void onContactsLoaded(List<Contact> contacts);
    }

    private static final class ContactLoader extends AsyncTask<Context, Void, List<Contact>> {
        private final ContactsCallback listener;

        public ContactLoader(@NonNull ContactsCallback listener) {
            this.listener = listener;
        }

        @Override
        protected List<Contact> doInBackground(Context... contexts) {
            final List<Contact> contactList = new ArrayList<>();
            try {
                final ContentResolver cr = contexts[0].getContentResolver();
                final Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, null);
                // A null cursor counts as zero rows, so the loop runs only when the query returned
                // rows.
                if ((cur != null ? cur.getCount() : 0) > 0) {
                    while (cur.moveToNext()) {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(
                                ContactsContract.Contacts.DISPLAY_NAME));
                        // Only contacts whose HAS_PHONE_NUMBER parses to a positive number get a
                        // second query; a value that does not parse throws, and the catch below
                        // ends the load with the entries gathered so far.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                                ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            // Reads the phone rows of this one contact, with its id bound as the
                            // selection argument.
                            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            if (pCur != null) {
                                while (pCur.moveToNext()) {
                                    String phoneNum = pCur.getString(pCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    if (!TextUtils.isEmpty(phoneNum)) {
                                        contactList.add(new Contact(name, phoneNum));
                                    }
                                }
                                pCur.close();
                            }
                        }
                    }
                }
                if (cur != null) {
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return contactList;
        }

        @Override
        protected void onPostExecute(List<Contact> result) {
            // AsyncTask runs this on the main thread, so the callback may update views directly.
            listener.onContactsLoaded(result);
        }
    }
}
