/*
 * List adapter that draws each console log entry as one cell, reusing recycled cell views and
 * giving error lines red text on a pale pink background. Items are cast to ConsoleLogEntry in
 * getView, so the list passed in must hold only that type.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrirex.premium.appli.lien.R;

import java.util.List;

// デバッグログ アダプタ
public class ConsoleLogAdapter extends ArrayAdapter {

    final ConsoleActivity consoleActivity;
    private List items;
    private LayoutInflater inflater;

    public ConsoleLogAdapter(ConsoleActivity consoleActivity, Context context, List items) {
        // Resource id -1 is passed because getView inflates the cell layout itself and never uses
        // ArrayAdapter's default view.
        super(context, -1, items);
        this.consoleActivity = consoleActivity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    //-------------------------------------------------
    // アダプター：ログのセル
    //-------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConsoleLogEntry item = (ConsoleLogEntry) items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.console_list_cell, null);
        }
        TextView cellTxtLog = (TextView) convertView.findViewById(R.id.cell_txt_log);
        cellTxtLog.setText(item.message);
        // Messages that contain window.onerror at index 1 or later get the error colors; a message
        // starting with it at index 0 does not. Each branch sets both colors because a recycled
        // view may still carry the other style.
        if (item.message.indexOf("window.onerror") > 0) {
            convertView.setBackgroundColor(Color.rgb(248, 242, 243));
            cellTxtLog.setTextColor(Color.rgb(229, 57, 82));
        } else {
            convertView.setBackgroundColor(Color.WHITE);
            cellTxtLog.setTextColor(Color.rgb(52, 54, 63));
        }
        return convertView;
    }

}
