/*
 * Adapter that inflates or reuses the given row layout and fills its views from each CertListItem.
 */
package app.ksw.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import kr.go.cyvera.g4k.mconsul.R;

/** Binds CertListItems to ksw_certitem rows; in delete mode the row shows its delete mark. */
public final class CertListAdapter extends ArrayAdapter<CertListItem> {
    public final int layoutId;

    public CertListAdapter(Context context, int layoutId, List<CertListItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView skips inflation for recycled rows. The layout must contain the
        // cert_name, cert_issuer, cert_expiry and cert_delete_mark views.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        CertListItem item = getItem(position);
        ((TextView) row.findViewById(R.id.cert_name)).setText(item.name);
        ((TextView) row.findViewById(R.id.cert_issuer)).setText(item.issuer);
        ((TextView) row.findViewById(R.id.cert_expiry)).setText(item.expiry);
        // Visibility is set both ways every time, because a recycled row may still carry the
        // previous item's mark.
        row.findViewById(R.id.cert_delete_mark).setVisibility(item.deleteMode ? View.VISIBLE : View.GONE);
        return row;
    }
}
