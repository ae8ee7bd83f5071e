/*
 * Copies keyboard visibility events into activity.app.keyboardShown, logging each change. While
 * activity.ignoreKeyboardEvent is set, the next event of either kind is dropped and the flag
 * cleared, so one setting skips exactly one event.
 */
package jp.co.seltazo.html5app;

class KeyboardShownTracker implements KeyboardVisibilityListener {

    final WebActivity activity;
    KeyboardShownTracker(WebActivity activity){
        this.activity = activity;
    }

    @Override
    public void onKeyboardShown() {
        // The event is consumed here whether it was a show or a hide.
        if( activity.ignoreKeyboardEvent ){
            activity.ignoreKeyboardEvent = false;
        }else{
            activity.app.trace( "keyboard shown" );
            activity.app.keyboardShown = true;
        }
    }

    @Override
    public void onKeyboardHidden() {
        if( activity.ignoreKeyboardEvent ){
            activity.ignoreKeyboardEvent = false;
        }else{
            activity.app.trace( "keyboard hidden" );
            activity.app.keyboardShown = false;
        }
    }
}
