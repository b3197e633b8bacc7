/*
 * Serves the rows of a JSON array to an Android list: the row count is the array length, each item
 * is the object at that position, and row ids come from a named field of that object. Subclasses
 * supply the array, the row layout, the id field name and the context. getView only inflates or
 * reuses a row and fills in no data.
 */
package ru.dalsanix.json;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonAdapter extends BaseAdapter {

    abstract public JSONArray getJsonArray();
    @LayoutRes
    abstract protected int getItemResourceId();
    abstract public String getIdColumnName();
    abstract public Context getContext();

    public int getCount() {
        return getJsonArray().length();
    }

    public Object getItem(int position) {
        return JsonFacade.getValue(getJsonArray(), position, new JSONObject());
    }

    public long getItemId(int position)  {
        long itemId = 0;
        try {
            Object value = getJsonArray().getJSONObject(position).get(getIdColumnName());
            // A numeric id is used as it is; any other value falls back to its hashCode, so a
            // string id "abc" gets "abc".hashCode().
            itemId = value instanceof Number
                    ? ((Number)value).longValue()
                    : value.hashCode();
        } catch (JSONException e) {
            // A position with no object or no id field is only logged, and its id stays 0.
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
        return itemId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        if(result == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            result = layoutInflater.inflate(getItemResourceId(), parent, false);
        }
        return result;
    }

}
