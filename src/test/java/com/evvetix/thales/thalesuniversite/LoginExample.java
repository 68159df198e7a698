package com.evvetix.thales.thalesuniversite;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import android.util.Xml;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Démarrage : fait la part de l'hôte Cordova (config.xml, PluginManager, vue web)
 * et appelle l'action login du plugin, sous Robolectric.
 * 
 * mvn -q test -Dtest=LoginExample -Dsso=localhost:PORT -Dusername=... -Dpassword=...
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 30, manifest = Config.NONE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginExample {

	/**
	 * Envoie les hôtes *.example au serveur SSO de remplacement (sso = hôte:port),
	 * les autres (téléchargements de Robolectric) restent directs.
	 */
	static void useSso(String sso) {
		// Expects "host:port". Without a colon this throws ArrayIndexOutOfBoundsException, and a
		// non-numeric port throws NumberFormatException.
		String[] hostPort = sso.split(":");
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// A URI without a host gives null, which becomes "null" here and so goes direct.
				return List.of(String.valueOf(uri.getHost()).endsWith(".example") ? proxy : Proxy.NO_PROXY);
			}

			// Failed proxy connections are ignored, so no other route is tried.
			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/**
	 * Appelle une action du plugin comme le pont JavaScript de Cordova, et retourne
	 * le résultat remis à la vue web.
	 */
	static PluginResult exec(String action, String rawArgs) throws Exception {
		XmlPullParser xml = Xml.newPullParser();
		// The path is relative to the working directory, so this runs only from the project root.
		xml.setInput(new FileReader("src/main/res/xml/config.xml"));
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(xml);
		// An array, so the anonymous web view can store the result from inside its method.
		PluginResult[] result = new PluginResult[1];
		CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
			@Override
			public void sendPluginResult(PluginResult pluginResult, String callbackId) {
				System.out.println(PluginResult.StatusMessages[pluginResult.getStatus()] + " " + pluginResult.getMessage());
				result[0] = pluginResult;
			}
		};
		// The service name must match a feature in config.xml. The callback id is arbitrary.
		new PluginManager(webView, null, parser.getPluginEntries()).exec("AuthenticatePlugin", action, "AuthenticatePlugin1", rawArgs);
		// Only a result sent before exec returns is seen here; otherwise this is null.
		return result[0];
	}

	@Test
	public void login() throws Exception {
		// Needs -Dsso=host:port; otherwise the split in useSso gets null.
		useSso(System.getProperty("sso"));
		JSONObject compte = new JSONObject().put("username", System.getProperty("username")).put("password", System.getProperty("password"));
		exec("login", new JSONArray().put(compte).toString());
	}
}
