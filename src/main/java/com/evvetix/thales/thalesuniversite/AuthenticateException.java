package com.evvetix.thales.thalesuniversite;

/**
 * Exception levée lorsque l'authentification est refusée par le serveur SSO.
 */
public class AuthenticateException extends Exception {
	/**
	 * Only a message is kept; no underlying cause is attached.
	 */
	public AuthenticateException(String message) {
		super(message);
	}
}
