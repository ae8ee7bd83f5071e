/*
 * Writes one contact, described by a JSON object, into the Android contacts provider on its own
 * thread. Every change is collected as a ContentProviderOperation, and all of them are applied in
 * a single batch at the end. A new contact gets a raw contact insert plus data rows that
 * back-reference it. An existing contact has its name row updated and its other data kinds
 * deleted, and then fresh rows are inserted from the JSON. Text values pass through the activity's
 * decodeValue, and type strings pass through its type lookup helpers. The outcome is posted to the
 * activity's handler as ContactSuccessCallback or ContactFailCallback.
 */
package jp.co.seltazo.html5app;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import jp.lantemex.ImageDownloader;

import org.json.JSONArray;
import org.json.JSONObject;

class ContactSaveThread extends Thread {
  /**
   * activity supplies decodeValue, the type lookup helpers, the content resolver, trace logging
   * and the handler that receives the result.
   */
  final WebActivity activity;
  JSONObject contact;
  int callbackId;

  public ContactSaveThread(WebActivity activity, JSONObject contact, int callbackId) {
    super();
    this.activity = activity;
    this.contact  = contact;
    this.callbackId = callbackId;
  }

  /**
   * Runs off the UI thread. All provider work happens here, and only the outcome is handed back
   * through the activity's handler.
   */
  @Override
  public void run() {
    int id = -1;
    // getInt fails for a missing key or a non-numeric value, which leaves id at -1.
    try {
      id = contact.getInt("id");
    } catch(Exception e) {}
    // A missing or non-positive id means a new raw contact is inserted
    boolean isNew = id > 0 ? false : true;
    // Anything thrown outside the per-field tries, for example by the raw contact lookup or by
    // applyBatch, lands in the catch at the end and posts the failure callback instead of success.
    try {
      String displayName = null;
      String fnam = null;
      String gnam = null;
      String mnam = null;
      String hprf = null;
      String hpsf = null;
      // Operations run in list order. The raw contact insert must therefore stay first for the
      // back references to work, and the deletes for an existing contact must come before the
      // inserts added after them.
      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
      JSONObject name = null;
      // Each field has its own try, so a missing key leaves the variable null. Null values are
      // still written into the name columns below.
      try {
        displayName = contact.getString("displayName");
        // decodeValue is applied to every name field. If it throws, the catch leaves the variable
        // holding the raw, undecoded string.
        displayName = activity.decodeValue(displayName);
      } catch(Exception e) {}
      try {
        // name must be a nested object. Any other value leaves it null.
        name = contact.getJSONObject("name");
      } catch(Exception e) {}
      // Without a name object, all five name parts stay null and only the display name carries a
      // value.
      if (name != null) {
        try {
          fnam = name.getString("familyName");
          fnam = activity.decodeValue(fnam);
        } catch(Exception e) {}
        try {
          gnam = name.getString("givenName");
          gnam = activity.decodeValue(gnam);
        } catch(Exception e) {}
        try {
          mnam = name.getString("middleName");
          mnam = activity.decodeValue(mnam);
        } catch(Exception e) {}
        try {
          hprf = name.getString("honorificPrefix");
          hprf = activity.decodeValue(hprf);
        } catch(Exception e) {}
        try {
          hpsf  = name.getString("honorificSuffix");
          hpsf = activity.decodeValue(hpsf);
        } catch(Exception e) {}
      }
      // isNew also decides, for every data row below, whether the raw contact id is given as a
      // back reference or as a literal value.
      if (isNew) {
        // Back references below point at the raw contact insert at index 0
        id = 0;
        // With a null account type and name, the raw contact is not tied to any account.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
              .withValue(RawContacts.ACCOUNT_TYPE, null)
              .withValue(RawContacts.ACCOUNT_NAME, null)
              .build());

          // The name row goes in at index 1 and takes its RAW_CONTACT_ID from the result of
          // operation 0.
          ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
              .withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
          builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, fnam);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, gnam);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, mnam);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.PREFIX, hprf);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.SUFFIX, hpsf);
          ops.add(builder.build());
      } else {
          // id is the contact id that find returns; the data rows belong to its raw contact
          Cursor raw = activity.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID}, RawContacts.CONTACT_ID + "=?", new String[] {String.valueOf(id)}, null);
          // Only the first raw contact of the contact is used. If the query finds none, id keeps
          // the contact id, and the update and deletes below then select by that value.
          if (raw.moveToFirst()) id = raw.getInt(0);
          raw.close();
          // The update only changes an existing name row. When the raw contact has none, it
          // matches nothing and no name row is added.
          ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
              .withSelection(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=?", new String[] {String.valueOf(id), StructuredName.CONTENT_ITEM_TYPE});
          // All six name columns are overwritten, so a part missing from the JSON clears the
          // stored value.
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, fnam);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, gnam);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, mnam);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.PREFIX, hprf);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.SUFFIX, hpsf);
          ops.add(builder.build());
          // Each data kind written later is deleted first, so phones, emails and the rest are
          // replaced by the JSON lists rather than merged. A key absent from the JSON leaves that
          // kind empty.
          ops.add(ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
              .withSelection(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=?", new String[] {String.valueOf(id), Phone.CONTENT_ITEM_TYPE})
              .build());
          ops.add(ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
                  .withSelection(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=?", new String[] {String.valueOf(id), Email.CONTENT_ITEM_TYPE})
                  .build());
          ops.add(ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
                  .withSelection(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=?", new String[] {String.valueOf(id), Im.CONTENT_ITEM_TYPE})
                  .build());
          ops.add(ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
              .withSelection(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=?", new String[] {String.valueOf(id), Organization.CONTENT_ITEM_TYPE})
              .build());
          ops.add(ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
              .withSelection(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=?", new String[] {String.valueOf(id), Note.CONTENT_ITEM_TYPE})
              .build());
          ops.add(ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
              .withSelection(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=?", new String[] {String.valueOf(id), Nickname.CONTENT_ITEM_TYPE})
              .build());
          // Only birthday events are removed, so other event types on the contact stay untouched.
          ops.add(ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
              .withSelection(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=? AND " + android.provider.ContactsContract.CommonDataKinds.Event.TYPE + "=?", new String[] { String.valueOf(id), android.provider.ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(android.provider.ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)})
              .build());
          ops.add(ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
              .withSelection(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=?", new String[] {String.valueOf(id), Website.CONTENT_ITEM_TYPE})
              .build());
          ops.add(ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
              .withSelection(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=?", new String[] {String.valueOf(id), StructuredPostal.CONTENT_ITEM_TYPE})
              .build());
          ops.add(ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
              .withSelection(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=?", new String[] {String.valueOf(id), Photo.CONTENT_ITEM_TYPE})
              .build());
      }
      // getJSONArray throws when the key is missing or is not an array. That leaves phoneNumbers
      // null and skips the whole list.
      JSONArray phoneNumbers = null;
      try {
        phoneNumbers = contact.getJSONArray("phoneNumbers");
      } catch(Exception e) {}
      // An empty array adds no rows, while an existing contact's phones were still deleted above.
      if (phoneNumbers != null) {
        // The outer try skips an element that is not an object. The inner tries let one entry fail
        // without stopping the others.
        for (int n = 0, m = phoneNumbers.length(); n < m; n++)
          try {
            JSONObject phoneNumber = phoneNumbers.getJSONObject(n);
            String type = null;
            String value = null;
            try {
              // type and value are read separately, so an entry lacking one still goes ahead with
              // the other set to null.
              type = phoneNumber.getString("type");
            } catch(Exception e) {}
            try {
              value = phoneNumber.getString("value");
            } catch(Exception e) {}
            try {
              // A negative result means the helper does not map this type string. The row is then
              // stored as TYPE_CUSTOM with the raw string as its label.
              int val = activity.getPhoneType(type);
              ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
              // For a new contact id is 0, which makes this a back reference to the raw contact
              // from operation 0. Otherwise id is the literal raw contact id found earlier.
              if (isNew) builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, id);
              else builder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, id);
              builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
              // Phone values are written as given, without decodeValue, and a missing value still
              // yields a row with a null number.
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, value);
              if (val < 0) {
                val = Phone.TYPE_CUSTOM;
                builder.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.LABEL, type);
              }
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE, val);
              ops.add(builder.build());
            } catch(Exception e) {}
          } catch(Exception e) {}
      }
      // Emails, websites, IMs, addresses, organizations and photos are read entry by entry in the
      // same way as phones.
      JSONArray emails = null;
      try {
        emails = contact.getJSONArray("emails");
      } catch(Exception e) {}
      if (emails != null) {
        for (int n = 0, m = emails.length(); n < m; n++)
          try {
            JSONObject email = emails.getJSONObject(n);
            String type = null;
            String value = null;
            try {
              type = email.getString("type");
            } catch(Exception e) {}
            try {
              value = email.getString("value");
            } catch(Exception e) {}
            try {
              // Emails follow the phone rule: a negative lookup becomes TYPE_CUSTOM with the
              // string as LABEL, and the address is not decoded.
              int val = activity.getEmailType(type);
              ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
              if (isNew) builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, id);
              else builder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, id);
              builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS, value);
              if (val < 0) {
                val = Email.TYPE_CUSTOM;
                builder.withValue(android.provider.ContactsContract.CommonDataKinds.Email.LABEL, type);
              }
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Email.TYPE, val);
              ops.add(builder.build());
            } catch(Exception e) {}
          } catch(Exception e) {}
      }
      JSONArray urls = null;
      try {
        urls = contact.getJSONArray("urls");
      } catch(Exception e) {}
      if (urls != null) {
        for (int n = 0, m = urls.length(); n < m; n++)
          try {
            JSONObject url = urls.getJSONObject(n);
            String type = null;
            String value = null;
            try {
              type = url.getString("type");
            } catch(Exception e) {}
            try {
              value = url.getString("value");
            } catch(Exception e) {}
            try {
              // Websites map the same way, with TYPE_CUSTOM and LABEL for strings the helper does
              // not map.
              int val = activity.getWebsiteType(type);
              ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
              if (isNew) builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, id);
              else builder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, id);
              builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Website.URL, value);
              if (val < 0) {
                val = Website.TYPE_CUSTOM;
                builder.withValue(android.provider.ContactsContract.CommonDataKinds.Website.LABEL, type);
              }
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Website.TYPE, val);
              ops.add(builder.build());
            } catch(Exception e) {}
          } catch(Exception e) {}
      }
      JSONArray ims = null;
      try {
        ims = contact.getJSONArray("ims");
      } catch(Exception e) {}
      if (ims != null) {
        for (int n = 0, m = ims.length(); n < m; n++)
          try {
            JSONObject im = ims.getJSONObject(n);
            String type = null;
            String value = null;
            try {
              type = im.getString("type");
            } catch(Exception e) {}
            try {
              value = im.getString("value");
            } catch(Exception e) {}
            try {
              // For IMs the type string selects the protocol. An unmapped one becomes
              // PROTOCOL_CUSTOM with the string in CUSTOM_PROTOCOL, and TYPE is always TYPE_OTHER.
              int val = activity.getImProtocol(type);
              ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
              if (isNew) builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, id);
              else builder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, id);
              builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
              // The IM handle goes into the generic DATA column.
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Im.DATA, value);
              if (val < 0) {
                val = Im.PROTOCOL_CUSTOM;
                builder.withValue(android.provider.ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, type);
              }
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL, val);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Im.TYPE, android.provider.ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
              ops.add(builder.build());
            } catch(Exception e) {}
          } catch(Exception e) {}
      }
      JSONArray addresses = null;
      try {
        addresses = contact.getJSONArray("addresses");
      } catch(Exception e) {}
      if (addresses != null) {
        // Every address part except type goes through decodeValue. locality is stored as CITY and
        // streetAddress as STREET, and parts missing from the entry are written as null.
        for (int n = 0, m = addresses.length(); n < m; n++)
          try {
            JSONObject address = addresses.getJSONObject(n);
            String formatted = null;
            String streetAddress = null;
            String locality = null;
            String region = null;
            String postalCode = null;
            String country = null;
            String type = null;
            try {
              formatted = address.getString("formatted");
              formatted = activity.decodeValue(formatted);
            } catch(Exception e) {}
            try {
              streetAddress  = address.getString("streetAddress");
              streetAddress = activity.decodeValue(streetAddress);
            } catch(Exception e) {}
            try {
              locality  = address.getString("locality");
              locality = activity.decodeValue(locality);
            } catch(Exception e) {}
            try {
              region  = address.getString("region");
              region = activity.decodeValue(region);
            } catch(Exception e) {}
            try {
              postalCode  = address.getString("postalCode");
              postalCode = activity.decodeValue(postalCode);
            } catch(Exception e) {}
            try {
              country  = address.getString("country");
              country = activity.decodeValue(country);
            } catch(Exception e) {}
            try {
              type = address.getString("type");
            } catch(Exception e) {}
            try {
              // Address types use the same rule, where a negative result means custom and the raw
              // string is kept as LABEL.
              int val = activity.getAddressType(type);
              ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
              if (isNew) builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, id);
              else builder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, id);
              builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CITY, locality);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, formatted);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postalCode);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.STREET, streetAddress);
              if (val < 0) {
                val = StructuredPostal.TYPE_CUSTOM;
                builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.LABEL, type);
              }
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE, val);
              ops.add(builder.build());
            } catch(Exception e) {}
          } catch(Exception e) {}
      }
      // Note, nickname and birthday are single values. Each gets a row only when its key is
      // present, and none of them passes through decodeValue.
      String note = null;
      try {
        note = contact.getString("note");
      } catch(Exception e) {}
      if (note != null) {
        try {
          ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
          if (isNew) builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, id);
          else builder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, id);
          builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.Note.NOTE, note);
          ops.add(builder.build());
        } catch(Exception e) {}
      }
      String nickname = null;
      try {
        nickname = contact.getString("nickname");
      } catch(Exception e) {}
      if (nickname != null) {
        try {
          ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
          if (isNew) builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, id);
          else builder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, id);
          builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.Nickname.NAME, nickname);
          ops.add(builder.build());
        } catch(Exception e) {}
      }
      String birthday = null;
      try {
        birthday = contact.getString("birthday");
      } catch(Exception e) {}
      if (birthday != null) {
        try {
          ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
          if (isNew) builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, id);
          else builder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, id);
          // The birthday is stored as an Event row of TYPE_BIRTHDAY, the same kind that is deleted
          // earlier for an existing contact.
          builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.Event.TYPE, android.provider.ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
          // Slashes become dashes, so yyyy/mm/dd is stored as yyyy-mm-dd. Other characters pass
          // through unchanged.
          builder.withValue(android.provider.ContactsContract.CommonDataKinds.Event.START_DATE, birthday.replace("/", "-"));
          ops.add(builder.build());
        } catch(Exception e) {
          // Unlike the silent catches elsewhere, a failure here is traced, and the remaining
          // fields are still processed.
          activity.app.trace(e.getMessage());
        }
      }
      JSONArray organizations = null;
      try {
        organizations = contact.getJSONArray("organizations");
      } catch(Exception e) {}
      if (organizations != null) {
        for (int n = 0, m = organizations.length(); n < m; n++)
          try {
            JSONObject organization = organizations.getJSONObject(n);
            String type = null;
            String organizationName = null;
            String department = null;
            String title = null;
            try {
              type = organization.getString("type");
              type = activity.decodeValue(type);
            } catch(Exception e) {}
            try {
              organizationName = organization.getString("name");
              organizationName = activity.decodeValue(organizationName);
            } catch(Exception e) {}
            try {
              department = organization.getString("department");
              department = activity.decodeValue(department);
            } catch(Exception e) {}
            try {
              title = organization.getString("title");
              title = activity.decodeValue(title);
            } catch(Exception e) {}
            // An organization without a type is saved as work, which is then looked up like any
            // other type string. Unlike the other lists, its type is decoded first.
            if (type == null)
            	type = "work";
            try {
              int val = activity.getOrganizationType(type);
              ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
              if (isNew) builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, id);
              else builder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, id);
              builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY, organizationName);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department);
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.TITLE, title);
              if (val < 0) {
                val = Organization.TYPE_CUSTOM;
                // An unmapped organization type is kept as TYPE_CUSTOM with the decoded string as
                // LABEL.
                builder.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.LABEL, type);
              }
              builder.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.TYPE, val);
              ops.add(builder.build());
            } catch(Exception e) {}
          } catch(Exception e) {}
      }
      JSONArray photos = null;
      try {
        photos = contact.getJSONArray("photos");
      } catch(Exception e) {}
      if (photos != null) {
        for (int n = 0, m = photos.length(); n < m; n++)
          try {
            // Photo entries use a decoded type and value plus an optional pref flag that defaults
            // to false.
            JSONObject photo = photos.getJSONObject(n);
            String type = null;
            String value = null;
            boolean pref = false;
            try {
              type = photo.getString("type");
              type = activity.decodeValue(type);
            } catch(Exception e) {}
            try {
              value = photo.getString("value");
              value = activity.decodeValue(value);
            } catch(Exception e) {}
            try {
              // getBoolean fails on a missing key, which leaves pref false.
              pref = photo.getBoolean("pref");
            } catch(Exception e) {}
            // An entry needs both type and value. Otherwise the loop moves on to the next photo
            // without adding anything.
            if (type == null || value == null) continue;
            byte[] data = null;
            try {
              // base64 values are decoded in place, and url values are downloaded or read from a
              // local file. Any other type leaves data null, so no photo row is added.
              if (type.equals("base64")) {
                // Malformed Base64 makes decode throw, and the catch below traces it and skips
                // this photo.
                data = Base64.decode(value, Base64.DEFAULT);
              } else if (type.equals("url")) {
                // The http prefix also covers https. Such values are passed to
                // ImageDownloader.downloadBytes, and all others are treated as local files.
                if ((value.startsWith("http")))
                  data = ImageDownloader.downloadBytes(value);
                else {
                  File f = null;
                  if (value.startsWith("file:///")) {
                    String filepath = value.substring("file://".length());
                    f = new File(filepath);
                  } else if (value.startsWith("content://")) {
                    Uri contentUri = Uri.parse(value);
                    String filepath = WebActivity.getPathFromUri(activity.instance, contentUri);
                    f = new File(filepath);
                  }
                  // A value with none of the three prefixes leaves f null. Opening it then throws,
                  // and the catch below traces the error and skips this photo.
                  try (FileInputStream is = new FileInputStream(f)) {
                    // The buffer is sized by available() and filled with a single read call.
                    data = new byte[is.available()];
                    is.read(data);
                  }
                }
              }
              if (data != null) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
                if (isNew) builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, id);
                else builder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, id);
                builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                builder.withValue(android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO, data);
                // A pref flag of true marks this photo row as the primary one.
                if (pref)
                  builder.withValue(android.provider.ContactsContract.Data.IS_PRIMARY, 1);
                ops.add(builder.build());
              }
            } catch(Exception e) {
              // Failures while decoding, downloading or reading a photo are traced, and only that
              // photo is skipped.
              activity.app.trace(e.getMessage());
            }
          } catch(Exception e) {
            // This outer catch covers an element that is not an object. It is traced, and the next
            // photo is tried.
            activity.app.trace(e.getMessage());
          }
      }
      // All collected operations are applied in one call. If it throws, the outer catch posts the
      // failure callback instead.
      activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    } catch(Exception e) {
      // The exception text and its message are traced before the failure is reported.
      activity.app.trace(e.toString() + " " + e.getMessage());
      // The failure callback receives this thread, and the return keeps the success callback below
      // from also being posted.
      activity.handler.post(new ContactFailCallback(this));
      return;
    }
    // Success is posted only after applyBatch returns without throwing, even if individual fields
    // were skipped along the way.
    activity.handler.post(new ContactSuccessCallback(this));
  }
}
