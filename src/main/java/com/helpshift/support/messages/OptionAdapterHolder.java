/*
 * A plain view holder that keeps a reference to the OptionAdapter it was created for.
 */
package com.helpshift.support.messages;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class OptionAdapterHolder extends RecyclerView.ViewHolder {
    final OptionAdapter adapter;

    public OptionAdapterHolder(OptionAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
    }
}
