/*
 * Holds one console log message for ConsoleLogAdapter to show, along with the owning console
 * activity.
 */
package jp.co.seltazo.html5app;

// コンソールログのエントリー
public class ConsoleLogEntry {

    final ConsoleActivity consoleActivity;
    public String message;

    public ConsoleLogEntry(ConsoleActivity consoleActivity, String message) {
        this.consoleActivity = consoleActivity;
        this.message = message;
    }

}
