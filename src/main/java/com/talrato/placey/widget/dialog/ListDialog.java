package com.talrato.placey.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain pick-one list: each item is a string resource id (Integer) or any text. Picking a row
 * closes the dialog and tells the listener the row's index.
 */
public class ListDialog extends Dialog {

    private final ListView listView;
    private final ArrayAdapter<CharSequence> adapter;
    private DialogInterface.OnClickListener itemClickListener;

    public ListDialog(Context context) {
        super(context);
        listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (itemClickListener != null) itemClickListener.onClick(this, position);
        });
        setContentView(listView);
    }

    /** Items as string resource ids (Integer) or as text. */
    public void setItems(List<?> items) {
        adapter.clear();
        for (Object item : items) {
            adapter.add(item instanceof Integer ? getContext().getText((Integer) item) : String.valueOf(item));
        }
    }

    public void setItemResIds(List<Integer> resIds) {
        setItems(resIds);
    }

    public void setOnItemClickListener(DialogInterface.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    public ListView getListView() {
        return listView;
    }
}
