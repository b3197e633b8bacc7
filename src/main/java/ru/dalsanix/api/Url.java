/*
 * Loads the API address set as JSON, first from a private app file named by a string resource,
 * then from a JSON string resource if that fails for any reason. The getters read "rpc", "channel"
 * and "chatChannel" with "" as fallback.
 */
package ru.dalsanix.api;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.FileInputStream;

import org.json.JSONObject;

import ru.dalsanix.app.R;
import ru.dalsanix.json.JsonFacade;

public final class Url {

    private JSONObject mJson;

    public Url(@NonNull Context context) {
        try {
            FileInputStream input = context.openFileInput(context.getString(R.string.preference_api_url_file));
            StringBuilder builder = new StringBuilder("");
            byte [] buffer = new byte[1024];
            // Reads in 1024-byte chunks until read returns -1, decoding each chunk with the
            // default charset.
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                builder.append(new String(buffer, 0, read));
            }
            input.close();
            mJson = new JSONObject(builder.toString());
        }
        catch (Exception e) {
            // Any read or parse failure lands here, including a missing file.
            mJson = JsonFacade.createObject(context.getString(R.string.preference_api_url_json));
        }
    }

    public @NonNull String getRpc() { return JsonFacade.getValue(mJson, "rpc", ""); }

    public @NonNull String getChannel() { return JsonFacade.getValue(mJson, "channel", ""); }

    public @NonNull String getChatChannel() { return JsonFacade.getValue(mJson, "chatChannel", ""); }

}
