/*
 * Answers every java.net authentication request with a PasswordAuthentication whose user name and
 * password are both empty.
 */
package jp.lantemex;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class EmptyAuthenticator extends Authenticator {

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
    	return new PasswordAuthentication("","".toCharArray());
    }

}
