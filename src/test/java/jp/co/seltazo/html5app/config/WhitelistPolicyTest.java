/*
 * Checks WhitelistPolicy's URL decisions against one whitelist.xml, which holds a default allowed
 * pattern, a regexp rule for the launch_url scope and a rule for one API. The policy is a single
 * shared instance, so before each test the file is rewritten and the policy is pointed at it
 * again. Each test then asks about URLs for a scope or an API and checks whether they are allowed.
 */
package jp.co.seltazo.html5app.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhitelistPolicyTest {

	private final WhitelistPolicy policy = WhitelistPolicy.getInstance();

	@Before
	public void writeWhitelist() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		File web = new File(context.getFilesDir(), "contents/web");
		web.mkdirs();
		FileWriter writer = new FileWriter(new File(web, "whitelist.xml"));
		writer.write("<applican-whitelist>\n"
				+ "  <allowed>http://allowed.example/*</allowed>\n"
				+ "  <rules scope=\"launch_url\"><allowed format=\"regexp\">https://launch\\.example/[a-z]+</allowed></rules>\n"
				+ "  <rules scope=\"api\" api=\"applican.websocket.open\"><allowed>ws://127.0.0.1:*</allowed></rules>\n"
				+ "</applican-whitelist>\n");
		writer.close();
		// configureStorage makes the policy read the file just written under
		// filesDir/contents/web.
		policy.configureStorage(context, context.getFilesDir());
	}

	@Test
	public void defaultScopeAllowsOnlyMatchingUrls() {
		assertTrue(policy.isUrlAllowedForScope("http://allowed.example/page.html", Scope.SCOPE_DEFAULT));
		// Scheme and host match regardless of case.
		assertTrue(policy.isUrlAllowedForScope("HTTP://ALLOWED.EXAMPLE/page.html", Scope.SCOPE_DEFAULT));
		assertFalse(policy.isUrlAllowedForScope("http://other.example/page.html", Scope.SCOPE_DEFAULT));
	}

	@Test
	public void scopeRulesUseTheirOwnPatternsAndFallBackToDefault() {
		assertTrue(policy.isUrlAllowedForScope("https://launch.example/abc", Scope.SCOPE_LAUNCH_URL));
		// The regexp allows only lower-case letters after the slash, so ABC1 is refused.
		assertFalse(policy.isUrlAllowedForScope("https://launch.example/ABC1", Scope.SCOPE_LAUNCH_URL));
		// A scope with rules of its own uses only those rules: a URL the default pattern allows is
		// refused for launch_url, while launch_tab, which has no rules here, falls back to the
		// default.
		assertFalse(policy.isUrlAllowedForScope("http://allowed.example/x", Scope.SCOPE_LAUNCH_URL));
		assertTrue(policy.isUrlAllowedForScope("http://allowed.example/x", Scope.SCOPE_LAUNCH_TAB));
	}

	@Test
	public void apiRulesDecideForTheirApi() {
		assertTrue(policy.isUrlAllowedForApi("ws://127.0.0.1:8080/echo", "applican.websocket.open", null));
		assertFalse(policy.isUrlAllowedForApi("ws://remote.example/echo", "applican.websocket.open", null));
		assertFalse(policy.isUrlAllowedForApi("ws://127.0.0.1:8080/echo", "applican.other", null));
	}

	@Test
	public void localPagesAreAlwaysAllowed() {
		Context context = RuntimeEnvironment.getApplication();
		// The index page under contents/web is allowed even though no pattern lists a file URL.
		String local = "file://" + new File(context.getFilesDir(), "contents/web/index.html").getAbsolutePath();
		assertTrue(policy.isUrlAllowedForScope(local, Scope.SCOPE_DEFAULT));
	}
}
