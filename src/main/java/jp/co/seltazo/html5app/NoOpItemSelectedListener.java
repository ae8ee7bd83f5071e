/*
 * Selection listener for the debug activity whose two callbacks are both empty, so choosing an
 * item or losing the selection triggers no action.
 */
package jp.co.seltazo.html5app;

import android.view.View;
import android.widget.AdapterView;

class NoOpItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final DebugActivity debugActivity;

    NoOpItemSelectedListener(DebugActivity debugActivity) {
        this.debugActivity = debugActivity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

}
