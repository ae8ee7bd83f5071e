/*
 * Authenticator that answers each credential request made on the download task's connections with
 * a PasswordAuthentication built from the id and pw strings, once it has been installed with
 * Authenticator.setDefault.
 */
package jp.co.seltazo.html5app;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class TaskAuthenticator extends Authenticator{
    final ContentDownloadTask task;

    TaskAuthenticator(ContentDownloadTask task) {
        this.task = task;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        String id = "";
        String pw = "";
        PasswordAuthentication auth = new PasswordAuthentication(id, pw.toCharArray());
        return auth;
    }
}
