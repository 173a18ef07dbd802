/*
 * Reads the phone numbers and emails of the phone's contacts, asks the server which of them belong
 * to users, and fills the friends adapter with two groups: matched users to follow and unmatched
 * phone contacts to invite. Loading starts in onFragmentCreated when READ_CONTACTS is already
 * granted, and otherwise after the permission result grants it. numbers links each invite row to
 * its phone number, so selecting the row opens a text message to that number.
 */
package com.talrato.placey.ui.invite;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.talrato.placey.R;
import com.talrato.placey.model.RecommendUser;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.user.User;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.api.UserApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contacts tab of FindNewFriendPage (a MatchFriendsPage): the phone's
 * contacts matched against the users on the server; users are offered to follow, the other
 * contacts with a phone number to invite by text message.
 */
public class ContactsPage extends MatchFriendsPage {
    /**
     * Request code checked in onRequestPermissionsResult to recognise this request.
     */
    private static final int REQUEST_CONTACTS = 1;

    /** The invite rows' phone numbers. */
    private final Map<RecommendUser, String> numbers = new LinkedHashMap<>();

    @Override
    public void onFragmentCreated(View view, Bundle savedInstanceState) {
        super.onFragmentCreated(view, savedInstanceState);
        // This tab shows no action button.
        actionButton.setVisibility(View.GONE);
        friendsAdapter.setListener(new RecommendFriendsAdapter.OnRecommendActionListener() {
            @Override public void onUserSelected(RecommendUser recommendUser) {
                // Follow rows have no entry in numbers, so selecting one gives null and invite
                // does nothing.
                invite(numbers.get(recommendUser));
            }

            @Override public void onPostSelected(Post post) {
            }
        });
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // If the user refuses, nothing is loaded and the list stays empty.
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, as only one permission is asked for.
        if (requestCode == REQUEST_CONTACTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            loadContacts();
    }

    private void loadContacts() {
        // phone number or email -> contact name
        final Map<String, String> contacts = new LinkedHashMap<>();
        final Map<String, String> phones = new LinkedHashMap<>();
        // DATA1 holds the phone number or the email address, depending on the row's MIME type.
        String[] columns = {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
        try (Cursor cursor = requireContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns,
                ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0), value = cursor.getString(2);
                // Rows with no value are skipped.
                if (value == null || value.isEmpty()) continue;
                // A value that appears twice keeps the name from its last row.
                contacts.put(value, name);
                // Only a contact's first phone number becomes an invite: with Ana at 555-1 and
                // 555-2, phones keeps just 555-1. Names decide this, so two contacts with the same
                // name share one invite row.
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(1)) && !phones.containsValue(name))
                    phones.put(value, name);
            }
        }
        // No request is sent when there is nothing to match.
        if (contacts.isEmpty()) return;
        // Every collected phone number and email is sent; the reply maps each sent value to the
        // user it belongs to.
        UserApi.matchContacts(new ArrayList<>(contacts.keySet())).then(new ApiCallback<Map<String, User>>() {
            @Override public void onCompleted(Map<String, User> users) {
                // The page may have been closed while waiting for the answer.
                if (!isAdded()) return;
                List<RecommendUser> follow = new ArrayList<>(), invite = new ArrayList<>();
                List<String> matchedNames = new ArrayList<>();
                for (Map.Entry<String, User> user : users.entrySet()) {
                    RecommendUser row = new RecommendUser();
                    row.setUser(user.getValue());
                    follow.add(row);
                    // Matched contacts are remembered by name, so they can be left out of the
                    // invite group.
                    matchedNames.add(contacts.get(user.getKey()));
                }
                for (Map.Entry<String, String> phone : phones.entrySet()) {
                    // Names are compared, not numbers, so a contact matched only by email is also
                    // left out of the invites.
                    if (matchedNames.contains(phone.getValue())) continue;
                    RecommendUser row = new RecommendUser();
                    // An invite row carries only the contact's name, set on the row's own user.
                    row.getUser().name = phone.getValue();
                    numbers.put(row, phone.getKey());
                    invite.add(row);
                }
                runOnMainThread(() -> {  // the answer comes on the API's worker thread
                    // Both groups are cleared first, so a second load replaces the rows rather
                    // than adding to them; an empty group is not shown.
                    friendsAdapter.clearGroups();
                    if (!follow.isEmpty()) friendsAdapter.addGroup(getString(R.string.contacts_on_app), follow);
                    if (!invite.isEmpty()) friendsAdapter.addGroup(getString(R.string.invite_friends), invite);
                });
            }
        });
    }

    /** A text message to the contact with the invite text. */
    private void invite(String number) {
        if (number == null) return;
        // smsto: opens a messaging app addressed to the number, with sms_body as the prefilled
        // text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", getString(R.string.contact_invite_text));
        startActivity(intent);
    }
}
