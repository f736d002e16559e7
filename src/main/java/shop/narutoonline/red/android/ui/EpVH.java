/*
 * Holds the row layout and its number, title and subtitle text views for one RecyclerView item,
 * plus the DialogsUi it belongs to.
 */
package shop.narutoonline.red.android.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

final class EpVH extends RecyclerView.ViewHolder {
    final DialogsUi owner;
    final LinearLayout row; final TextView num, title, sub;
    EpVH(DialogsUi owner, LinearLayout r, TextView n, TextView t, TextView s) {
        super(r); this.owner = owner; row = r; num = n; title = t; sub = s;
    }
}
