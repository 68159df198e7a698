/*
 * Runs the plugin's login action end to end through LoginExample against a local SSO stub process,
 * checking the status and JSON message the web view receives. The stub is started once for the
 * whole class and stopped after it. Every test shares the stub, the default proxy selector and the
 * JVM trust-store properties set up in startSso. The expected identifiers assume the stub's
 * accounts file holds this user.
 */
package com.evvetix.thales.thalesuniversite;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * L'action login par le chemin de l'hôte (LoginExample), contre le serveur SSO
 * de remplacement de stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 30, manifest = Config.NONE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AuthenticatePluginTest {
	private static final String TRUST_STORE = "target/sso-truststore";
	private static Process sso;

	@BeforeClass
	public static void startSso() throws Exception {
		// Port "0" lets the stub pick a free port, and stderr is inherited so its stack traces
		// show up in the test output.
		sso = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/SsoStandIn.java", "0", "stubs/accounts.txt", TRUST_STORE)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// This blocks until the stub prints its port. The stub prints the port only after writing
		// the trust store, so the file exists before the properties below point to it.
		String port = new BufferedReader(new InputStreamReader(sso.getInputStream())).readLine();
		// Requests to *.example hosts are proxied through the stub; other hosts connect directly.
		LoginExample.useSso("localhost:" + port);
		System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@AfterClass
	public static void stopSso() {
		sso.destroy();
	}

	private static PluginResult login(JSONObject compte) throws Exception {
		return LoginExample.exec("login", new JSONArray().put(compte).toString());
	}

	@Test
	public void loginReturnsGuidAndCandidateIdOfTheAccount() throws Exception {
		PluginResult result = login(new JSONObject().put("username", "mmartin").put("password", "Automne-77"));

		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		JSONObject account = new JSONObject(result.getMessage());
		assertEquals("a83e0c5d-91f2-4b7a-8e6d-2c4f1a9b3e70", account.getString("guid"));
		assertEquals("100311", account.getString("candidate_id"));
	}

	@Test
	public void wrongPasswordReturnsAuthenticationErrorCode() throws Exception {
		PluginResult result = login(new JSONObject().put("username", "mmartin").put("password", "Printemps2026"));

		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		// A refused password gives code 0, while the TLS and missing-password failures below give
		// code 1.
		assertEquals("{\"code\":0}", result.getMessage());
	}

	@Test
	public void serverWithUntrustedCertificateIsRefused() throws Exception {
		// Without this property the default trust store is used, and it lacks the stub's
		// self-signed certificate. The finally block restores the property for any tests that run
		// afterwards.
		System.clearProperty("javax.net.ssl.trustStore");
		try {
			PluginResult result = login(new JSONObject().put("username", "mmartin").put("password", "Automne-77"));

			assertEquals("{\"code\":1}", result.getMessage());
		} finally {
			System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
		}
	}

	@Test
	public void missingPasswordReturnsDefaultErrorCode() throws Exception {
		PluginResult result = login(new JSONObject().put("username", "mmartin"));

		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals("{\"code\":1}", result.getMessage());
	}

	@Test
	public void unknownActionIsInvalid() throws Exception {
		// Any action other than "login" is rejected.
		PluginResult result = LoginExample.exec("logout", "[]");

		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
	}
}
