/*
 * Keeps the full contact list apart from the list the adapter shows. The superclass is given a
 * copy, and the filter always scans the full list. It then swaps the shown items for the matches,
 * so earlier narrowing never loses contacts. A null or empty query matches every contact, because
 * every string contains the empty string.
 */
package util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.lam.dialer.Contact;

/**
 * Suggestions for the number field. Each item is a Contact, shown by its toString in the given
 * row layout. Typing keeps the contacts whose name or number contains the typed text, ignoring
 * case.
 */
public final class ContactAdapter extends ArrayAdapter<Contact> {
    private final List<Contact> contacts;

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Only the query is lowercased here; each value is lowercased in contains. For
            // example, "ALI" becomes "ali", which is found in "alice".
            final String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
            final List<Contact> matches = new ArrayList<>();
            for (Contact contact : contacts) {
                if (contains(contact.name, text) || contains(contact.number, text)) {
                    matches.add(contact);
                }
            }
            final FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread. clear and addAll act on the shown copy only, so the
            // contacts field keeps every item for the next query.
            clear();
            addAll((List<Contact>) results.values);
        }
    };

    public ContactAdapter(@NonNull Context context, int layoutId, @NonNull List<Contact> contacts) {
        // Copying here keeps the shown list separate, so clear in publishResults cannot empty the
        // list that the filter scans.
        super(context, layoutId, new ArrayList<>(contacts));
        this.contacts = contacts;
    }

    private static boolean contains(String value, String text) {
        // A null name or number never matches, not even an empty query.
        return value != null && value.toLowerCase(Locale.ROOT).contains(text);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }
}
