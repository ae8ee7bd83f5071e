/*
 * Searches the device contacts on a background thread and hands the matches to the web page as a
 * JavaScript call. The constructor only stores the activity and the options; run does all the
 * work. It reads the options, walks the rows of a contacts cursor kept on the activity, and for
 * each contact runs one query per kind of detail, keyed by the contact id. Each selected field is
 * written into a JSON object and also appended to a per-contact keyword string, and the optional
 * filter is matched against that string. The collected array is passed to
 * applican.contacts._findSuccess through the activity's loadJavascript.
 */
package jp.co.seltazo.html5app;

import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 連絡帳を別スレッドで検索し、結果をJavaScriptに返す
 *
 */
class ContactSearchThread extends Thread {

    /**
     * Activity shared with the UI side. It owns the contacts cursor, the SDK level and the
     * type-name helpers used while building each contact, and it receives the final JavaScript
     * call.
     */
    final WebActivity webActivity;
    /**
     * Search options from the page. run reads its fields, filter and multiple keys, and each of
     * them is optional.
     */
    JSONObject options;
    int callbackId;

    /**
     * Only stores its arguments. No query runs until the thread is started and run executes.
     */
    public ContactSearchThread(WebActivity webActivity, JSONObject options, int callbackId) {
        super();

        this.webActivity = webActivity;
        this.options = options;
        this.callbackId = callbackId;
    }

    /**
     * Works in a fixed order: read the options, choose the fields, open or reuse the cursor, build
     * and filter each contact, close the cursor, then call back into the page.
     */
    @Override
    public void run() {

        // Each option is read in its own try, so a missing or wrongly typed key leaves its default
        // (null array, null filter, false) instead of stopping the search.
        JSONArray fieldNames = null;
        try {
            fieldNames = options.getJSONArray("fields");
        } catch (Exception e) {
        }
        String filter = null;
        try {
            filter = options.getString("filter");
        } catch (Exception e) {
        }
        boolean multiple = false;
        try {
            multiple = options.getBoolean("multiple");
        } catch (Exception e) {
        }

        // The filter is lowercased once here, and each contact's keyword string is lowercased
        // before matching, so matching ignores case. For example, a filter of "ABC" becomes "abc"
        // and matches keywords containing "xAbCx".
        if ((filter != null) && (filter.length() > 0)) {
            filter = filter.toLowerCase();
        }

        // Used as a set of requested field names; only its keys are ever checked.
        HashMap<String, String> fields = new HashMap<String, String>();

        // A first element of "*" selects all fields, and the rest of the list is then ignored. Any
        // other list selects exactly the names it contains.
        boolean isAll = false;
        if ((fieldNames != null) && (fieldNames.length() > 0)) {
            try {
                if (fieldNames.getString(0).equals("*")) {
                    isAll = true;
                }
            } catch (Exception e) {
            }

            if ( isAll == false ) { //指定されたフィールドだけを返す
                try {
                    for (int i = 0, length = fieldNames.length(); i < length; i++) {
                        fields.put(fieldNames.getString(i), "yes");
                    }
                } catch (Exception e) {
                }
            }
        }

        // When the list is missing or empty, or its names could not be read, the request falls
        // back to id alone. So fields [] yields contacts holding only id plus the list keys that
        // are always written.
        if ( isAll == false && fields.size() < 1 ) { //最低限、idは返す
            fields.put("id", "yes");
        }

        // Matching contacts in cursor order. This array is exactly what the page receives, and it
        // may be empty.
        JSONArray contacts = new JSONArray();
        if (webActivity.contactsCursor != null) {
        }
        // The cursor lives on the activity, so one already there is reused from its current
        // position. Otherwise every contact is queried, using ContentResolver.query on SDK 11 and
        // later and Activity.managedQuery below that.
        if (webActivity.contactsCursor == null) {
            if (webActivity.app.sdkVersion >= 11) {
                webActivity.contactsCursor = webActivity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            } else {
                webActivity.contactsCursor = webActivity.managedQuery(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            }
        }

        // A null cursor means the query returned nothing usable. The loop is then skipped and the
        // page still receives an empty array.
        if (webActivity.contactsCursor != null) {

            // One pass per contact. The loop ends after the last row, or early at the first filter
            // match when multiple is false.
            while (webActivity.contactsCursor.moveToNext()) {

                // Any exception while building a contact is logged via trace and drops only that
                // contact; the loop then moves on to the next row.
                try {
                    // Each selected value is appended with a leading space. Java string
                    // concatenation writes a null value as the text null.
                    String searchKeywords = "";//１人１人の、連絡先の全文

                    JSONObject contact = new JSONObject();

                    // The id is read whatever fields were requested, because every detail query
                    // below selects its rows by it.
                    String cid = webActivity.contactsCursor.getString(webActivity.contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));

                    if (isAll || fields.containsKey("id")) {
                        contact.put("id", cid);
                        searchKeywords += " " + cid;
                    }

                    // Read for every contact, but it is only added to the result and the keywords
                    // when displayName is selected.
                    String displayName = webActivity.contactsCursor.getString(webActivity.contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    if (isAll || fields.containsKey("displayName")) {
                        contact.put("displayName", displayName);
                        searchKeywords += " " + displayName;
                    }

                    // Each detail query selects Data rows by contact id and MIME type, for example
                    // contact_id = 42 and mimetype = the StructuredName item type. One cursor
                    // variable is reused for every kind in turn and closed after each.
                    Cursor phonesCur;
                    if (webActivity.app.sdkVersion >= 11) {
                        phonesCur = webActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                                null,
                                null);
                    } else {
                        phonesCur = webActivity.managedQuery(ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                                null,
                                null);
                    }

                    // The same name object is refilled for every structured-name row, so with
                    // several rows the last row's parts win. Unlike the list fields, name is added
                    // to the contact only when it is selected.
                    JSONObject name = new JSONObject();
                    while (phonesCur.moveToNext()) {
                        String givenName = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        String familyName = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        String middleName = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                        String honorificPrefix = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                        String honorificSuffix = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));

                        name.put("familyName", familyName);
                        name.put("givenName", givenName);
                        name.put("middleName", middleName);
                        name.put("honorificPrefix", honorificPrefix);
                        name.put("honorificSuffix", honorificSuffix);

                        if (isAll || fields.containsKey("name")) {
                            searchKeywords += " " + familyName + " " + givenName + " " + middleName + " " + honorificPrefix + " " + honorificSuffix;
                            contact.put("name", name);
                        }

                    }
                    phonesCur.close();

                    if (webActivity.app.sdkVersion >= 11) {
                        phonesCur = webActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'",
                                null,
                                null);
                    } else {
                        phonesCur = webActivity.managedQuery(ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'",
                                null,
                                null);
                    }

                    // Only the first note row is read; any further note rows are ignored.
                    if (phonesCur.moveToNext()) {
                        String noteContent = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                        if (isAll || fields.containsKey("note")) {
                            contact.put("note", noteContent);
                            searchKeywords += " " + noteContent;
                        }
                    }
                    phonesCur.close();

                    // Birthday rows are Event rows restricted to TYPE_BIRTHDAY, so other event
                    // kinds never reach the result.
                    if (webActivity.app.sdkVersion >= 11) {
                        phonesCur = webActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' and " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
                                null,
                                null);
                    } else {
                        phonesCur = webActivity.managedQuery(ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' and " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
                                null,
                                null);
                    }

                    if (phonesCur.moveToNext()) {

                        try {
                            String birthday = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

                            if (isAll || fields.containsKey("birthday")) { // YYYY-MM-DD から　YYYY/MM/DD に変更
                                // A midnight time is appended to the date. A null START_DATE makes
                                // replace throw, and the surrounding catch absorbs that, so only
                                // the birthday is left out and the rest of the contact survives.
                                contact.put("birthday", birthday.replace("-", "/") + " 00:00:00");
                                // The keywords keep the original hyphenated date, so a filter
                                // written with slashes does not match it.
                                searchKeywords += " " + birthday;
                            }
                        } catch (Exception e) {
                        }
                    }
                    phonesCur.close();

                    // The Phone content URI already limits rows to phone numbers, so this query
                    // filters by contact id alone.
                    if (webActivity.app.sdkVersion >= 11) {
                        phonesCur = webActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + cid, null, null);
                    } else {
                        phonesCur = webActivity.managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + cid, null, null);
                    }
                    JSONArray aPhones = new JSONArray();
                    while (phonesCur.moveToNext()) {

                        JSONObject phone = new JSONObject();

                        String phonenum = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int phonetype = phonesCur.getInt(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String phonecustom = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        // A positive TYPE is turned into a name by the activity. TYPE 0 is the
                        // platform's custom type, whose text sits in LABEL, so the label is kept
                        // for it. The email, address, website and organization entries below
                        // follow the same rule.
                        if (phonetype > 0) {
                            phonecustom = webActivity.getPhoneTypeFromAndroid(phonetype);
                        }

                        phone.put("type", phonecustom);
                        phone.put("value", phonenum);
                        // pref is set to false for every entry of every list.
                        phone.put("pref", false);
                        if (isAll || fields.containsKey("phoneNumbers")) {
                            aPhones.put(phone);
                            searchKeywords += " " + phonenum;
                        }
                    }
                    // phoneNumbers is written even when it was not requested, and then holds an
                    // empty array. The same holds for emails, addresses, urls, ims and
                    // organizations.
                    contact.put("phoneNumbers", aPhones);
                    phonesCur.close();

                    if (webActivity.app.sdkVersion >= 11) {
                        phonesCur = webActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + cid, null, null);
                    } else {
                        phonesCur = webActivity.managedQuery(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + cid, null, null);
                    }
                    JSONArray emails = new JSONArray();
                    while (phonesCur.moveToNext()) {
                        JSONObject email = new JSONObject();

                        // Email.DATA holds the address itself.
                        String emailAddr = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        int emailtype = phonesCur.getInt(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        String emailcustom = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                        if (emailtype > 0) {
                            emailcustom = webActivity.getEmailTypeFromAndroid(emailtype);
                        }

                        email.put("type", emailcustom);
                        email.put("value", emailAddr);
                        email.put("pref", false);

                        if (isAll || fields.containsKey("emails")) {
                            emails.put(email);
                            searchKeywords += " " + emailAddr;
                        }
                    }
                    contact.put("emails", emails);
                    phonesCur.close();

                    if (webActivity.app.sdkVersion >= 11) {
                        phonesCur = webActivity.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + cid, null, null);
                    } else {
                        phonesCur = webActivity.managedQuery(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + cid, null, null);
                    }
                    JSONArray aAddresDetail = new JSONArray();
                    while (phonesCur.moveToNext()) {
                        JSONObject addressDetail = new JSONObject();

                        String addressCountry = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String addressLocality = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        String addressFormatted = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                        String addressPostalCode = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        String addressRegion = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        String addressStreetAddress = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        int addresstype = phonesCur.getInt(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                        String addresscustom = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                        if (addresstype > 0) {
                            addresscustom = webActivity.getAddressTypeFromAndroid(addresstype);
                        }

                        addressDetail.put("type", addresscustom);
                        addressDetail.put("pref", false);
                        addressDetail.put("formatted", addressFormatted);
                        addressDetail.put("country", addressCountry);
                        // countryCode is always the empty string, since no country code is read
                        // from the store.
                        addressDetail.put("countryCode", "");
                        addressDetail.put("postalCode", addressPostalCode);
                        addressDetail.put("streetAddress", addressStreetAddress);
                        addressDetail.put("region", addressRegion);
                        addressDetail.put("locality", addressLocality);
                        if (isAll || fields.containsKey("addresses")) {
                            aAddresDetail.put(addressDetail);
                            // Only the formatted address feeds the keywords, so street or city
                            // match the filter only as far as they appear in FORMATTED_ADDRESS.
                            searchKeywords += " " + addressFormatted;
                        }
                    }
                    contact.put("addresses", aAddresDetail);
                    phonesCur.close();

                    if (webActivity.app.sdkVersion >= 11) {
                        phonesCur = webActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'",
                                null,
                                null);
                    } else {
                        phonesCur = webActivity.managedQuery(ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'",
                                null,
                                null);
                    }
                    JSONArray aURLs = new JSONArray();
                    while (phonesCur.moveToNext()) {
                        JSONObject url = new JSONObject();

                        // Website rows come through the generic Data URI by MIME type, like name,
                        // note and nickname, rather than through a dedicated content URI.
                        String urlstring = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                        int urltype = phonesCur.getInt(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        String urlcustom = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));

                        if (urltype > 0) {
                            urlcustom = webActivity.getURLTypeFromAndroid(urltype);
                        }

                        url.put("type", urlcustom);
                        url.put("value", urlstring);
                        url.put("pref", false);

                        if (isAll || fields.containsKey("urls")) {
                            aURLs.put(url);
                            searchKeywords += " " + urlstring;
                        }
                    }
                    contact.put("urls", aURLs);
                    phonesCur.close();

                    if (webActivity.app.sdkVersion >= 11) {
                        phonesCur = webActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'", null, null);
                    } else {
                        phonesCur = webActivity.managedQuery(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'", null, null);
                    }
                    JSONArray nickNames = new JSONArray();
                    // Only the first nickname row is read, and nickname is returned as a single
                    // string rather than an array.
                    if (phonesCur.moveToNext()) {
                        String nickname = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));

                        if (isAll || fields.containsKey("nickname")) {
                            contact.put("nickname", nickname);
                            searchKeywords += " " + nickname;
                        }
                    }
                    phonesCur.close();

                    if (webActivity.app.sdkVersion >= 11) {
                        phonesCur = webActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'", null, null);
                    } else {
                        phonesCur = webActivity.managedQuery(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'", null, null);
                    }
                    // For IM entries, PROTOCOL plays the role of the type. CUSTOM_PROTOCOL is the
                    // fallback text when PROTOCOL is negative (custom); 0 is AIM.
                    JSONArray aIMs = new JSONArray();
                    while (phonesCur.moveToNext()) {
                        JSONObject im = new JSONObject();

                        // Im.DATA holds the handle itself, and only that handle feeds the
                        // keywords.
                        String imData = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                        int imtype = phonesCur.getInt(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
                        String imcustom = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));

                        if (imtype >= 0) {
                            imcustom = webActivity.getIMTypeFromAndroid(imtype);
                        }

                        im.put("type", imcustom);
                        im.put("value", imData);
                        im.put("pref", false);

                        if (isAll || fields.containsKey("ims")) {
                            aIMs.put(im);
                            searchKeywords += " " + imData;
                        }
                    }
                    contact.put("ims", aIMs);
                    phonesCur.close();

                    if (webActivity.app.sdkVersion >= 11) {
                        phonesCur = webActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'", null, null);
                    } else {
                        phonesCur = webActivity.managedQuery(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'", null, null);
                    }
                    JSONArray organizations = new JSONArray();

                    while (phonesCur.moveToNext()) {
                        JSONObject organization = new JSONObject();

                        String company = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        String department = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                        String title = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        int orgtype = phonesCur.getInt(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
                        String orgcustom = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL));

                        if (orgtype > 0) {
                            orgcustom = webActivity.getOrganizeTypeFromAndroid(orgtype);
                        }

                        organization.put("type", orgcustom);
                        organization.put("name", company);
                        organization.put("department", department);
                        organization.put("title", title);
                        organization.put("pref", false);

                        if (isAll || fields.containsKey("organizations")) {
                            organizations.put(organization);
                            // Company, department and title each go into the keywords, with
                            // missing parts written as the text null.
                            searchKeywords += " " + company + " " + department + " " + title;
                        }
                    }
                    contact.put("organizations", organizations);
                    phonesCur.close();

                    if (webActivity.app.sdkVersion >= 11) {
                        phonesCur = webActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                                ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
                    } else {
                        phonesCur = webActivity.managedQuery(ContactsContract.Data.CONTENT_URI, null,
                                ContactsContract.Data.CONTACT_ID + " = " + cid + " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
                    }

                    // Photos are added whatever the field list says and never enter the keywords,
                    // so the filter can never match on them.
                    JSONArray aPhotos = new JSONArray();
                    while (phonesCur.moveToNext()) {
                        JSONObject photo = new JSONObject();

                        // A failure while reading one photo row skips only that photo.
                        try {
                            String photoUri = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
                            photo.put("type", "url");
                            photo.put("value", photoUri);
                            photo.put("pref", false);

                            aPhotos.put(photo);
                        } catch (Exception e) {
                        }
                    }

                    contact.put("photos", aPhotos);
                    phonesCur.close();

                    // Without a filter, every built contact is kept and multiple has no effect.
                    // With a filter, a contact is kept only if its selected-field text contains
                    // it. For example, with fields ["id"] and filter "abc", only " " plus the id
                    // is searched.
                    if ((filter != null) && (filter.length() > 0)) {
                        if (searchKeywords.toLowerCase().indexOf(filter) >= 0) {
                            contacts.put(contact);

                            // When multiple is false the search stops at the first match, so at
                            // most one contact is returned.
                            if (!multiple) {
                                break;
                            }
                        }
                    } else {
                        contacts.put(contact);
                    }


                } catch (Exception e) {
                    webActivity.app.trace(e.getMessage());
                }

            }

            // The shared cursor is closed and cleared after the loop, including after an early
            // break, so the next search queries the contacts again from the start.
            try {
                webActivity.contactsCursor.close();
                webActivity.contactsCursor = null;
            } catch (Exception e) {
            }
        }

        // The array's JSON text is inlined as the argument of _findSuccess. The call is made even
        // when nothing matched, in which case it carries [].
        String jscode = "javascript:applican.contacts._findSuccess(" + contacts.toString() + ");";

        // The script is handed to the activity's loadJavascript; this thread does not touch the
        // web view directly.
        webActivity.loadJavascript(jscode);

    }
}
