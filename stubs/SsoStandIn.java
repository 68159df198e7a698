/*
 * Remplaçant (stand-in) du serveur web SSO (websso.example) et de la plate-forme
 * d'apprentissage (elearning.example) pour les essais : ce n'est pas le vrai service.
 * Il écoute sur cette machine comme proxy HTTP : il répond à CONNECT, puis parle TLS
 * lui-même avec une clé auto-signée créée au démarrage par keytool. Il écrit un
 * magasin de confiance (celui du JDK plus son certificat, mot de passe changeit)
 * pour le client : -Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Usage : java stubs/SsoStandIn.java <port> <fichier des comptes> <magasin de confiance à écrire>
 * (port 0 : un port libre ; le port d'écoute est affiché sur la sortie standard)
 * Fichier des comptes : "utilisateur mot_de_passe guid candidate_id", un compte par ligne.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SsoStandIn {
	static final String HOME = "https://elearning.example/";
	static final String ACCESS = HOME + "access";
	static final String LOGIN_PAGE = "https://websso.example/login/login.fcc";
	static final String LOGIN_POST = "https://websso.example/login/sm_login.fcc";

	static final Map<String, String[]> accounts = new HashMap<>();
	static final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of(args[1]))) {
			String[] account = line.trim().split("\\s+");
			if (account.length == 4) {
				accounts.put(account[0], account);
			}
		}
		SSLSocketFactory tls = tlsContext(Path.of(args[2])).getSocketFactory();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println(server.getLocalPort());
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client, tls)).start();
		}
	}

	/**
	 * Clé auto-signée créée par keytool dans un magasin temporaire ; son certificat
	 * est ajouté à ceux du JDK dans le magasin de confiance trust.
	 */
	static SSLContext tlsContext(Path trust) throws Exception {
		Path store = Files.createTempDirectory("sso").resolve("sso.p12");
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "sso", "-dname", "CN=example",
				"-ext", "SAN=dns:websso.example,dns:elearning.example",
				"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "standin")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keys.load(in, "standin".toCharArray());
		}
		KeyStore trusted = KeyStore.getInstance(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts").toFile(), "changeit".toCharArray());
		trusted.setCertificateEntry("sso", keys.getCertificate("sso"));
		try (OutputStream out = Files.newOutputStream(trust)) {
			trusted.store(out, "changeit".toCharArray());
		}
		Files.delete(store);
		Files.delete(store.getParent());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * Une connexion : CONNECT hôte:port, puis une requête HTTP dans le tunnel TLS.
	 */
	static void serve(Socket client, SSLSocketFactory tls) {
		try (client) {
			BufferedReader proxy = new BufferedReader(new InputStreamReader(client.getInputStream(), ISO_8859_1));
			String host = proxy.readLine().split(" ")[1].split(":")[0];
			while (!proxy.readLine().isEmpty()) {
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
			SSLSocket socket = (SSLSocket) tls.createSocket(client, null, client.getPort(), true);
			socket.setUseClientMode(false);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
			String[] request = in.readLine().split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
			for (int read = 0, n; read < body.length && (n = in.read(body, read, body.length - read)) > 0; read += n) {
			}
			String response = respond(request[0], "https://" + host + request[1], headers.getOrDefault("cookie", ""), new String(body));
			socket.getOutputStream().write(response.getBytes(ISO_8859_1));
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Le parcours que suivent les étapes du plugin.
	 */
	static String respond(String method, String url, String cookies, String body) {
		String path = url.split("\\?")[0];
		if (path.equals(HOME)) {
			String[] account = sessions.get(cookie(cookies, "SMSESSION"));
			if (account == null) {
				return redirect(ACCESS, "");
			}
			return redirect(HOME + "accueil?guid=" + account[2] + "&candidate_id=" + account[3], "");
		}
		if (path.equals(ACCESS)) {
			return redirect(loginPage(ACCESS), "");
		}
		if (path.equals(LOGIN_PAGE)) {
			return "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
		}
		if (path.equals(LOGIN_POST) && method.equals("POST")) {
			Map<String, String> form = new HashMap<>();
			for (String field : body.split("&")) {
				String[] pair = field.split("=", 2);
				form.put(pair[0], URLDecoder.decode(pair.length > 1 ? pair[1] : "", UTF_8));
			}
			// TARGET arrive tel qu'il figurait, encodé, dans l'adresse de la page de login
			String target = URLDecoder.decode(form.getOrDefault("TARGET", HOME), UTF_8);
			String[] account = accounts.get(form.get("USER"));
			if (account != null && account[1].equals(form.get("PASSWORD"))) {
				String token = new BigInteger(160, random).toString(36);
				sessions.put(token, account);
				return redirect(target, "SMSESSION=" + token + "; Domain=.example; Path=/; Secure");
			}
			String tries = cookie(cookies, "SMTRYNO");
			return redirect(loginPage(target), "SMTRYNO=" + (tries.isEmpty() ? 1 : Integer.parseInt(tries) + 1) + "; Domain=.example; Path=/");
		}
		return "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
	}

	static String loginPage(String target) {
		return LOGIN_PAGE + "?TARGET=" + URLEncoder.encode(target, UTF_8) + "&SMAUTHREASON=0&SMAGENTNAME=elearning";
	}

	static String redirect(String location, String setCookie) {
		return "HTTP/1.1 302 Found\r\nLocation: " + location + "\r\n"
				+ (setCookie.isEmpty() ? "" : "Set-Cookie: " + setCookie + "\r\n")
				+ "Content-Length: 0\r\nConnection: close\r\n\r\n";
	}

	static String cookie(String cookies, String name) {
		for (String cookie : cookies.split(";")) {
			if (cookie.trim().startsWith(name + "=")) {
				return cookie.trim().substring(name.length() + 1);
			}
		}
		return "";
	}
}
