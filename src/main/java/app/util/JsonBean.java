/*
 * Gson-based JSON helpers: static methods turn JSON text into beans or lists of a given class and
 * back, and subclasses inherit toJsonString. listToJson stores each JsonBean as a JSON string
 * element, and parseList reads elements back as text before handing them to Gson, so the two
 * round-trip. Bad input is logged and yields null or a partial list rather than an exception.
 */
package app.util;

import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All domain objects (POJO bean) can extend this class to leverage some
 * handy and useful features, e.g. easy serialization and deserialization.
 */
public class JsonBean implements com.google.gson.JsonDeserializer<Object>, com.google.gson.JsonSerializer<Object> {

    public static <T> List<T> parseList(String json, Class<T> clazz) {
        List<T> beans = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray ja = new JSONArray(json);
                // The list exists before the loop, so a parse error on a later element returns the
                // elements already read; an error in the JSONArray constructor leaves it null, as
                // does empty input.
                beans = new ArrayList<T>();
                for (int i = 0 ; i < ja.length(); i++){
                    // getString returns an object element as its JSON text and a string element
                    // unchanged, which is the form listToJson writes.
                    String item = ja.getString(i);
                    com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                    T t = gson.fromJson(item, clazz);
                    beans.add(t);
                }
            } catch (JSONException e) {
                Logger.d("json", e.toString());
            } catch (JsonSyntaxException e) {
                Logger.d("json", e.toString());
            }
        }

        return beans;
    }

    public static <T> T parseObject(String json, Class<T> clazz){
        if(!TextUtils.isEmpty(json)){
            try {
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                return gson.fromJson(json, clazz);
            } catch (JsonSyntaxException e) {
                System.out.print(e.getMessage());
            }
        }

        return null;
    }

    public static String toJson(Object object) {
        return new com.google.gson.Gson().toJson(object);
    }

    public static String listToJson(List<?> gsonlist){
        if(gsonlist!= null && gsonlist.size() > 0){
            JSONArray ja = new JSONArray();
            for (Object obj:gsonlist) {
                // Elements that are not JsonBean instances are left out, so the array can be
                // shorter than the list.
                if(JsonBean.class.isAssignableFrom(obj.getClass())){
                    String json = ((JsonBean) obj).toJsonString();
                    if(json != null){
                        ja.put(json);
                    }
                }
            }

            return ja.toString();
        }

        return null;
    }

    public String toJsonString() {
        com.google.gson.Gson g = new com.google.gson.GsonBuilder().create();
        return g.toJson(this, this.getClass());
    }

    @Override
    public com.google.gson.JsonElement serialize(Object src, Type srcType, com.google.gson.JsonSerializationContext context) {
        return null;
    }

    @Override
    public Object deserialize(com.google.gson.JsonElement json, Type type,
                    com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        return null;
    }
}
