package com.evvetix.thales.thalesuniversite;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that logs in through a chain of redirects and returns guid and candidate_id. The
 * steps pass their results through instance fields, so they must run in the order execute calls
 * them.
 */
public class AuthenticatePlugin extends CordovaPlugin {
	/**
	 * Url d'authentification
	 */
	private final static String LOGIN_POST_URL = "https://websso.example/login/sm_login.fcc";

	/**
	 * Page d'accueil de la plate-forme d'apprentissage
	 */
	private final static String LOGIN_HOME_URL = "https://elearning.example/";

	/**
	 * Timeout en milliseconde avant l'exception de Time Out
	 */
	private static int TIMEOUT_SERVER_READ_CX = 10000; // 10s

	/**
	 * Code d'erreur d'authentification
	 */
	private static int AUTHENTIFICATION_ERROR_CODE = 0;

	/**
	 * Code d'erreur par défaut
	 */
	private static int DEFAULT_ERROR_CODE = 1;

	/**
	 * TARGET : étape intermédiaire, Les informations sont recupérées lors de
	 * l'étape 4, elles sont ensuite transmises au POST de l'étape 5.
	 */
	private String _target = "";

	/**
	 * SMAUTHREASON : étape intermédiaire, Les informations sont recupérées lors
	 * de l'étape 4, elles sont ensuite transmises au POST de l'étape 5.
	 */
	private String _smauthreason = "";

	/**
	 * SMAGENTNAME : étape intermédiaire, Les informations sont recupérées lors
	 * de l'étape 4, elles sont ensuite transmises au POST de l'étape 5.
	 */
	private String _smagentname = "";

	/**
	 * SMSESSION : Cookie principal, il est crée lors de l'Étape 5 (Post
	 * d'authentification). Lors de l'etape 7, ce cookie sera utilisé dans le
	 * header et l'étape 9 en extrait finalement le GUID et le CANDIDATE_ID
	 */
	private Object _smsession = "";

	/**
	 * GUID : GUID de l'utilisateur
	 */
	private String _guid = "";

	/**
	 * CANDIDATE_ID : ID de l'utilisateur
	 */
	private String _candidateId = "";

	/**
	 * _user : Identifiant de connexion
	 */
	private String _user = "";

	/**
	 * _password : Mot de passe
	 */
	private String _password = "";

	/*
	 * (non-Javadoc)
	 * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String,
	 * org.json.JSONArray, org.apache.cordova.CallbackContext)
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = false;

		if (action.equals("login")) {

			try {
				// Récupérer les paramétres d'authentification
				System.out.println("----- login ----- ");
				// args[0] must be an object with "username" and "password". If either is missing,
				// a JSONException is thrown and reported as DEFAULT_ERROR_CODE.
				JSONObject comptProperties = args.getJSONObject(0);
				_user = comptProperties.getString("username");
				_password = comptProperties.getString("password");

				// Authentification ...
				String step2Position = step1();
				String step4Position = step2(step2Position);
				step3(step4Position);
				step5();
				step7();

				// Résultat de l'authentification
				JSONObject account = new JSONObject();
				account.put("guid", _guid);
				account.put("candidate_id", _candidateId);
				callbackContext.success(account);

			} catch (AuthenticateException e) {
				// Retourné un code d'erreur d'authentification
				System.out.println("AUTHENTIFICATION_ERROR");
				e.printStackTrace();
				JSONObject error = new JSONObject();
				error.put("code", AUTHENTIFICATION_ERROR_CODE);
				callbackContext.error(error);

			} catch (Exception e) {
				// Retourné un code d'erreur par défaut
				System.out.println("DEFAULT_ERROR");
				e.printStackTrace();
				JSONObject error = new JSONObject();
				error.put("code", DEFAULT_ERROR_CODE);
				callbackContext.error(error);
			}

			// A login action returns true whether or not it succeeded; the outcome goes through
			// the callback. Any other action returns false, which Cordova reports as an unknown
			// action.
			result = true;
		}

		return result;
	}

	/**
	 * Step1 (GET) : Appeller la page d'accueil de la plate-forme d'apprentage
	 * afin de recupérer l'adresse de redirection vers la page d'authentification.
	 * 
	 * @return Adresse de la page de login.
	 * @throws Exception
	 */
	private String step1() throws Exception {
		System.out.println("----- step 1 ----- ");

		// Appel de la page d'accueil de la plate-forme d'apprentage afin de
		// recupérer l'adresse de redirection vers la page d'authentification.
		installPlatformTrustManagers();
		Object[] connexionResult = getDataFromConnection(LOGIN_HOME_URL, "GET",
				"", "");

		Map<String, List<String>> headerFields = (Map<String, List<String>>) connexionResult[0];

		// Any status other than 302 aborts the login with DEFAULT_ERROR_CODE.
		if ((int) connexionResult[2] != HttpURLConnection.HTTP_MOVED_TEMP) {
			throw new Exception("ERROR : responseCode must be 302.");
		}

		// A missing Location header throws a NullPointerException, which is reported as
		// DEFAULT_ERROR_CODE.
		String location = headerFields.get("Location").get(0);

		// Retourné l'url de la page d'authentification
		return location;
	}

	/**
	 * Step2 (GET) : Appeller la page d'acces de la plate-forme d'apprentage
	 * afin de recupérer l'adresse de redirection vers la page d'authentification.
	 * 
	 * @param step1Position
	 *            Adresse retournée lors de l'étape 1.
	 * @return Adresse de la page d'authentication complete.
	 * @throws Exception
	 */
	private String step2(String step1Position) throws Exception {

		System.out.println("----- step 2 ----- " + step1Position);

		Object[] resultDataFromConnection = getDataFromConnection(step1Position,
				"GET", "", "");
		Map<String, List<String>> headerFields = (Map<String, List<String>>) resultDataFromConnection[0];

		if ((int) resultDataFromConnection[2] != HttpURLConnection.HTTP_MOVED_TEMP) {
			throw new Exception("ERROR : responseCode must be 302.");
		}

		String location = headerFields.get("Location").get(0);

		// Retourne l'url de la page d'authentification
		return location;
	}

	/**
	 * step3 Intermediaire : Récupération les paramétres (TARGET,
	 * SMAUTHREASON,...) de la chaine de requète afin de les transmettre à
	 * l'étape 5 (Authentification)
	 * 
	 * @param completePageAuthentificationThales
	 *            Adresse de la page authentification complete.
	 * @throws Exception
	 */
	private void step3(String completePageAuthentificationThales)
			throws Exception {
		System.out.println("----- step 3 ----- "
				+ completePageAuthentificationThales);

		Object[] resultDataFromConnection = getDataFromConnection(
				completePageAuthentificationThales, "GET", "", "");

		System.out.println("----- step 4 ----- ");

		// The parameters come from the query of the address returned by step2. A URL with no query
		// gives null here and a NullPointerException, which is reported as DEFAULT_ERROR_CODE.
		Map<String, String> myMap = getMapFromString(resultDataFromConnection[1]
				.toString());
		_target = myMap.get("TARGET");
		_smauthreason = myMap.get("SMAUTHREASON");
		_smagentname = myMap.get("SMAGENTNAME");

		System.out.println("TARGET " + _target);
		System.out.println("SMAUTHREASON " + _smauthreason);
		System.out.println("SMAGENTNAME " + _smagentname);
	}

	/**
	 * step5 Authentications de l'utilisateur.
	 * 
	 * @throws Exception
	 */
	private void step5() throws Exception {
		System.out.println("----- step 5 -----");

		// Encoding
		String _queryString = "";

		// TARGET
		_queryString += "TARGET=" + URLEncoder.encode(_target, "UTF-8");
		// SMAUTHREASON
		_queryString += "&SMAUTHREASON=" + _smauthreason;
		// SMAGENTNAME
		_queryString += "&SMAGENTNAME=" + _smagentname;

		// Autres paramètres
		_queryString += "&POSTPRESERVATIONDATA=POSTPRESERVATIONDATA&SMENC=ISO-8859-1&SMLOCALE=US-EN&lang=undefined&USER="
				+ URLEncoder.encode(_user, "UTF-8")
				+ "&PASSWORD="
				+ URLEncoder.encode(_password, "UTF-8");

		Object[] connexionResult = getDataFromConnection(
				LOGIN_POST_URL, "POST", "", _queryString);

		Map<String, List<String>> headerFields = (Map<String, List<String>>) connexionResult[0];

		System.out.println("----- step 6 -----");

		// The whole header value is kept, attributes included, for example "SMSESSION=abc;
		// path=/". Step7 sends it back as the Cookie header. If no cookie matches,
		// getObjectFromList throws AuthenticateException.
		_smsession = getObjectFromList(headerFields.get("Set-Cookie"),
				"SMSESSION");
		if (_smsession == null) {
			throw new AuthenticateException(
					"AuthenticateException : _smsession is null");
		}
	}
	

	/**
	 * step7 (GET) : Si la connexion est établie, compléter l'authentification
	 * afin d'obtenir le guid et l'id utilisateur.
	 * 
	 * @throws Exception
	 */
	private void step7() throws Exception {
		try{
		    System.out.println("----- step 7 -----");
		System.out.println("----- _smsession : received");

		Object[] connexionResult = getDataFromConnection(
				LOGIN_HOME_URL, "GET", _smsession.toString(), "");

		Map<String, List<String>> headerFields = (Map<String, List<String>>) connexionResult[0];
		System.out.println("----- headerFields : " + headerFields);
		System.out.println("----- headerFields.get(Location) : " + headerFields.get("Location"));
		String location = headerFields.get("Location").get(0);

		System.out.println("----- step 8 -----");
		System.out.println("----- location : " + location);
		System.out.println("----- step 9 -----");
		// A Location without '?' makes [1] throw. Parameters other than guid and candidate_id are
		// ignored.
		String[] locationParameters = location.split("\\?")[1].split("&");

		for (int i = 0; i < locationParameters.length; i++) {
			// A parameter with no '=' makes parameter[1] throw.
			String[] parameter = locationParameters[i].split("=");

			if (parameter[0].equals("guid")) {
				_guid = parameter[1];
			} else if (parameter[0].equals("candidate_id")) {
				_candidateId = parameter[1];
			}
		}
		System.out.println("----- _guid ----- " + _guid);
		System.out.println("----- _candidateId ----- " + _candidateId);
		}catch(Exception ex){
		       ex.printStackTrace();
		       // Every failure in step7 is rethrown as a plain Exception, so it always maps to
		       // DEFAULT_ERROR_CODE.
		       throw new Exception(ex.getMessage());
		   }
	}

	/**
	 * Retourné une clé,valeur de map à partir d'une chaine de caractére
	 * (separater == &).
	 * 
	 * @param mapToString
	 *            Chaine de caractére.
	 * @return Map généré à partir de la chaine de caractére.
	 */
	private Map<String, String> getMapFromString(String mapToString) {
		Map<String, String> myMap = new HashMap<String, String>();
		String[] myString = mapToString.split("&");

		for (int i = 0; i < myString.length; i++) {
			// The limit of 2 keeps '=' inside values, so "TARGET=a=b" gives TARGET -> "a=b". A
			// pair without '=' makes tmpMap[1] throw. For a repeated key, the last pair wins.
			String[] tmpMap = myString[i].split("=", 2);
			myMap.put(tmpMap[0], tmpMap[1]);
		}

		return myMap;
	}

	/**
	 * Retourné l'objet dont la partie avant '=' vaut StringToSearch. Cette
	 * methode est utilisée pour retourner le cookie principal.
	 * 
	 * @param myList
	 *            Liste d'objet à parcourir.
	 * @param StringToSearch
	 *            key à recherché.
	 * @return L'objet trouvé.
	 * @throws Exception
	 *             AuthenticateException si aucun objet ne correspond.
	 */
	private Object getObjectFromList(List<String> myList, String StringToSearch)
			throws Exception {
		// A response without Set-Cookie is treated as an empty list, so it ends in
		// AuthenticateException rather than a NullPointerException.
		Iterator<String> listObject = myList == null ? Collections
				.<String> emptyIterator() : myList.iterator();
		while (listObject.hasNext()) {
			Object theObject = listObject.next();
			// Only the name before the first '=' is compared; a cookie without '=' is compared
			// whole.
			String result = theObject.toString().split("=")[0];

			if (result.equals(StringToSearch)) {
				return theObject;
			}
		}
		throw new AuthenticateException(
				"AuthenticateException : Cookie not found.");
	}

	/**
	 * Retourne les données suite à une connexion, les données sont retournés
	 * dans un tableau, détaillé comme suit.
	 * 
	 * [0] Header Fields décrivant la connexion. <br />
	 * [1] Requète. <br />
	 * [2] Code de la réponse de la connexion.
	 * 
	 * @param urlString
	 *            Url de la connexion.
	 * @param requestMethod
	 *            Type de commande GET ou POST.
	 * @param sessionProperty
	 *            Ajout d'un cookie d'identification (optionnel).
	 * @param postData
	 *            Ajout des données en POST (optionnel).
	 * @return Tableau des données de la connexion.
	 * @throws Exception
	 */
	private Object[] getDataFromConnection(String urlString,
			String requestMethod, String sessionProperty, String postData)
			throws Exception {
		HttpsURLConnection conn = null;
		Object[] resultData = new Object[3];

		try {
			// Ouverture de la connexion.
			URL urlObject = new URL(urlString);
			// The cast accepts only https URLs. An http address throws ClassCastException, which
			// is not wrapped by the catches below.
			conn = (HttpsURLConnection) urlObject.openConnection();
			conn.setReadTimeout(TIMEOUT_SERVER_READ_CX);
			// Redirects are not followed so that the 302 and its Location header reach the caller;
			// steps 1, 2 and 7 read the next address from Location.
			conn.setInstanceFollowRedirects(false);

			// Méthode de la requête
			conn.setRequestMethod(requestMethod);
			conn.setUseCaches(false);

			// Ajoute les données en POST
			if (requestMethod == "POST") {
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length",
						Integer.toString(postData.getBytes().length));
				conn.setRequestProperty("charset", "utf-8");

				DataOutputStream wr = new DataOutputStream(
						conn.getOutputStream());
				wr.writeBytes(postData);
				wr.flush();
				wr.close();
			}

			// (Option) ajoute le cookie d'authentification
			if (sessionProperty != "") {
				conn.addRequestProperty("Cookie", sessionProperty);
			}

			// Récupère les données de la réponse
			resultData[0] = conn.getHeaderFields();
			// Because redirects are not followed, this is the query of the requested URL, not of
			// any redirect target. It is null when that URL has no query.
			resultData[1] = conn.getURL().getQuery();
			resultData[2] = conn.getResponseCode();

		} catch (MalformedURLException e) {
			System.out.println("MalformedURLException");
			e.printStackTrace();
			throw new Exception(e.getMessage());

		} catch (IOException e) {
			System.out.println("IOException");
			e.printStackTrace();
			throw new Exception(e.getMessage());

		} finally {
			if (conn != null) {
				// The header map and status are read before disconnecting, so the returned array
				// stays usable.
				conn.disconnect();
			}
		}

		return resultData;
	}

	/**
	 * Methode utiliser afin d'installer les certificats de confiance de la
	 * plate-forme et la vérification par défaut du nom d'hôte. L'erreur
	 * CertPathValidatorException: Trust anchor for certification path not found
	 * se corrige en ajoutant l'autorité du serveur au magasin de confiance.
	 */
	private void installPlatformTrustManagers() throws Exception {
		// Install the platform trust managers (null : ceux par défaut)
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
}
