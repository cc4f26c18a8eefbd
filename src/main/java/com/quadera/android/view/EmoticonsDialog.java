package com.quadera.android.view;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.quadera.android.lite.R;
import com.quadera.android.model.ChatDialog;

/**
 * Emoticon panel: a grid of the emoticon codes (R.array.chat_emoticons) and a delete key. The
 * chat wires the grid's item clicks and the delete key.
 */
public class EmoticonsDialog extends ChatDialog {

    public EmoticonsDialog(Context context) {
        super((Activity) context, R.layout.dialog_emoticons);
        ((GridView) getLayoutRoot().findViewById(R.id.chatEmoticonsGridView))
                .setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                        context.getResources().getStringArray(R.array.chat_emoticons)));
    }

    @Override
    public Type getType() {
        return Type.EMOTICONS;
    }
}
