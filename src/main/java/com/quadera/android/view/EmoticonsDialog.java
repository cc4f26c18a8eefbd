/*
 * Fills the panel's grid with the emoticon codes followed by the sticker names, each shown as a
 * plain text item by an ArrayAdapter. An item's position therefore indexes this combined list,
 * emoticons first.
 */
package com.quadera.android.view;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.quadera.android.lite.R;
import com.quadera.android.model.ChatDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Emoticon panel: a grid of the emoticon codes (R.array.chat_emoticons), then the sticker names
 * (R.array.chat_stickers), and a delete key. The chat wires the grid's item clicks and the delete key.
 */
public class EmoticonsDialog extends ChatDialog {

    public EmoticonsDialog(Context context) {
        super((Activity) context, R.layout.dialog_emoticons);
        // The array is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size and addAll on it would throw.
        List<String> codes = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.chat_emoticons)));
        codes.addAll(Arrays.asList(context.getResources().getStringArray(R.array.chat_stickers)));
        ((GridView) getLayoutRoot().findViewById(R.id.chatEmoticonsGridView))
                .setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, codes));
    }

    @Override
    public Type getType() {
        return Type.EMOTICONS;
    }
}
