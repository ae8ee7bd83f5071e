/*
 * Checks contacts save and find through the bridge against ContactsProvider, registered under the
 * ContactsContract authority, plus the tables that map type names to Android constants. call
 * blanks the WebView, sends a link with the next callback id and polls the main looper until
 * another URL appears. find then strips the _findSuccess wrapper and parses the array. Tests rely
 * on call order, because each call advances the callback id the expected answer contains.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import contacts.ContactsProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private static final String FIND = "javascript:applican.contacts._findSuccess(";
	/**
	 * Written with single quotes for readability; call turns them into double quotes. The display
	 * name is percent-encoded here and must come back decoded. The phone type 'cottage' must
	 * survive a save and find unchanged.
	 */
	private static final String HANAKO = "{'displayName':'%E8%8A%B1%E5%AD%90 Yamada','name':{'familyName':'Yamada','givenName':'Hanako'},"
			+ "'phoneNumbers':[{'type':'mobile','value':'090-1'},{'type':'cottage','value':'03-2'}],"
			+ "'emails':[{'type':'work','value':'h@example.com'}],'urls':[{'type':'blog','value':'http://h.example'}],"
			+ "'addresses':[{'type':'home','locality':'Kyoto','formatted':'Kyoto, Japan'}],"
			+ "'organizations':[{'name':'Acme','title':'Chief'}],'ims':[{'type':'aim','value':'hanako'}]}";

	private WebActivity tab;
	/**
	 * Grows by one per call: save is 1, the second save 2, find 3 and the update 4, which is why
	 * the update expects _successCallback(4, null).
	 */
	private int callbackId;

	@Before
	public void setUp() {
		// The provider is registered before the activity exists, so its contact queries reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		tab = Robolectric.buildActivity(WebActivity.class).setup().get();
	}

	/** Feeds the page's link and returns what the page gets back (the worker thread is waited for). */
	private String call(String action, String json) throws Exception {
		// Blanking first lets the loop see a new answer even when it matches the previous reply.
		tab.webView.loadUrl("about:blank");
		shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView,
				"applican-api://contacts/" + action + "/" + Uri.encode(json.replace('\'', '"')) + "#callbackId_" + ++callbackId);
		// At most 500 rounds of 10 ms, about 5 s, before failing with "no answer".
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String url = shadowOf(tab.webView).getLastLoadedUrl();
			if (!url.equals("about:blank")) {
				return url;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no answer");
	}

	private JSONArray find(String options) throws Exception {
		String url = call("find", options);
		assertTrue(url, url.startsWith(FIND));
		// Drops the FIND prefix and the trailing two characters ");" to leave only the JSON array.
		return new JSONArray(url.substring(FIND.length(), url.length() - 2));
	}

	private static String types(JSONArray entries) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			// Entries without a value fall back to name, then locality. That is why an
			// organization prints as work=Acme and an address as home=Kyoto.
			sb.append(entry.optString("type")).append('=').append(entry.optString("value", entry.optString("name", entry.optString("locality")))).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void savedContactIsFoundWithItsTypesAndUpdatedWithoutDuplicates() throws Exception {
		assertEquals("javascript:applican._successCallback(1, null);", call("save", HANAKO));
		call("save", "{'displayName':'Taro'}");
		// The filter 'HANAKO' matches the given name Hanako but not Taro, so matching ignores case
		// and only one contact is found.
		JSONArray found = find("{'fields':['*'],'filter':'HANAKO','multiple':true}");
		assertEquals(1, found.length());
		JSONObject hanako = found.getJSONObject(0);
		assertEquals("花子 Yamada", hanako.getString("displayName"));
		assertEquals("Hanako", hanako.getJSONObject("name").getString("givenName"));
		assertEquals("mobile=090-1 cottage=03-2", types(hanako.getJSONArray("phoneNumbers")));
		assertEquals("work=h@example.com", types(hanako.getJSONArray("emails")));
		assertEquals("blog=http://h.example", types(hanako.getJSONArray("urls")));
		assertEquals("home=Kyoto", types(hanako.getJSONArray("addresses")));
		assertEquals("work=Acme", types(hanako.getJSONArray("organizations")));
		assertEquals("aim=hanako", types(hanako.getJSONArray("ims")));

		// Adding the found id makes this save update the contact instead of creating a second one.
		JSONObject update = new JSONObject(HANAKO.replace('\'', '"')).put("id", hanako.getString("id"));
		// Dropping the cottage number checks that the update deletes phone rows it no longer
		// lists.
		update.getJSONArray("phoneNumbers").remove(1);
		assertEquals("javascript:applican._successCallback(4, null);", call("save", update.toString()));
		JSONObject again = find("{'fields':['*'],'filter':'hanako'}").getJSONObject(0);
		assertEquals(hanako.getString("id"), again.getString("id"));
		assertEquals("mobile=090-1", types(again.getJSONArray("phoneNumbers")));
		// Each other list still has one entry, so resaving did not duplicate rows.
		for (String key : new String[] {"emails", "urls", "addresses", "organizations", "ims"}) {
			assertEquals(key, 1, again.getJSONArray(key).length());
		}
	}

	@Test
	public void findReturnsAndFiltersOnlyTheRequestedFields() throws Exception {
		call("save", HANAKO);
		// The phone number does not match because the filter only searches the requested fields,
		// here emails.
		assertEquals(0, find("{'fields':['emails'],'filter':'090-1'}").length());
		JSONObject hanako = find("{'fields':['emails'],'filter':'h@example'}").getJSONObject(0);
		assertEquals("work=h@example.com", types(hanako.getJSONArray("emails")));
		assertEquals(0, hanako.getJSONArray("phoneNumbers").length());
		assertTrue(!hanako.has("id") && !hanako.has("displayName"));
		// With no fields requested, a result carries its id but no display name.
		JSONObject bare = find("{}").getJSONObject(0);
		assertTrue(bare.has("id") && !bare.has("displayName"));
	}

	@Test
	public void typeNamesMapBackToTheirAndroidConstants() {
		// Each table is indexed by the Android type constant, with null in unused slots.
		String[][] tables = {WebActivity.PHONE_TYPES, WebActivity.EMAIL_TYPES, WebActivity.ADDRESS_TYPES,
				WebActivity.WEBSITE_TYPES, WebActivity.IM_PROTOCOLS, WebActivity.ORGANIZATION_TYPES};
		for (String[] table : tables) {
			for (int type = 0; type < table.length; type++) {
				if (table[type] != null) {
					assertEquals(type, WebActivity.typeOf(table, WebActivity.nameOf(table, type)));
				}
			}
			// An absent name and a name found in no table both map to -1.
			assertEquals(-1, WebActivity.typeOf(table, null));
			assertEquals(-1, WebActivity.typeOf(table, "Cottage"));
		}
		assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MMS, tab.getPhoneType("mms"));
		assertEquals(ContactsContract.CommonDataKinds.Website.TYPE_OTHER, tab.getWebsiteType("other"));
		assertEquals(ContactsContract.CommonDataKinds.Organization.TYPE_WORK, tab.getOrganizationType("work"));
		assertEquals(ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING, tab.getImProtocol("netmeeting"));
	}
}
