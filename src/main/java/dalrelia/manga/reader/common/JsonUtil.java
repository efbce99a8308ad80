/*
 * Helpers that read single values from org.json objects with fallback defaults, and that map
 * comic-list JSON from a file path or a string into model objects with Gson or Jackson. Each
 * method catches its expected exception, prints or logs it, and returns "", -1 or null instead of
 * throwing, so callers must check the result.
 */
package dalrelia.manga.reader.common;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

import dalrelia.manga.reader.model.Comic;
import dalrelia.manga.reader.model.Latest;
import dalrelia.manga.reader.model.ListWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static String getStringFrJson(JSONObject obj, String name) {
        // Returns "" both when the key is absent and when getString fails, so an empty value and a
        // missing one look the same.
        if (obj.has(name)) {
            try {
                return obj.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static int getIntFrJson(JSONObject obj, String name) {
        if (obj.has(name)) {
            try {
                // Parsing the string form first rejects anything that is not a plain integer: "7"
                // yields 7, but "7.0" or "abc" throw NumberFormatException and yield -1. Because
                // -1 is also the fallback, a stored -1 cannot be told from a missing key.
                Integer.parseInt(obj.getString(name));
                return obj.getInt(name);
            } catch (JSONException e) {
                Log.w("Json", "JsonException: getInt" + name);
            } catch (NumberFormatException e) {
                Log.w("Json", "NumberFormatException:" + name);
            }
        }
        return -1;
    }

    /**
     * GSON approach
     *
     * @param jsonString Path of file
     */
    public static List<Comic> convertJsonSourceFileUseGson(String jsonString) {
        // The argument is a file path, and the top-level object's "list" array becomes the result.
        // Any exception returns null, including a missing "list", which leaves listItem null when
        // its size is logged.
        List<Comic> listItem = null;
        Gson gson = new GsonBuilder().create();
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(new FileReader(jsonString));
            JsonObject obj = element.getAsJsonObject();
            Type listType = new TypeToken<List<Comic>>() {
            }.getType();
            listItem = gson.fromJson(obj.get("list"), listType);

            Log.e("JsonUtil", "Parsed size:" + listItem.size());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listItem;
    }


    /**
     * Jackson approach
     */
    public static List<Comic> convertJsonSourceStringUseJackson(String jsonString) {
        // Parses JSON text rather than a file. Only IOException is caught; it covers Jackson's
        // parse and mapping errors and yields null, while other runtime exceptions reach the
        // caller.
        List<Comic> listItem = null;

        try {
            Log.i("JsonUtil", "Start parsing by Jackson");
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            com.fasterxml.jackson.core.JsonParser parser = factory.createParser(jsonString);
            ListWrapper wrapper = mapper.readValue(parser, ListWrapper.class);
            listItem = wrapper.getList();
            Log.i("JsonUtil", "Parsed by Jackson: size:" + listItem.size());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return listItem;
    }

    /**
     * Jackson approach
     */
    public static Latest getRvData(JSONObject jsonObject) {
        // Turns the org.json object back into text so Jackson can map it onto Latest, and returns
        // null if parsing or mapping fails.
        Latest rvData = null;

        try {
            Log.i("JsonUtil", "Start parsing by Jackson");
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            com.fasterxml.jackson.core.JsonParser parser = factory.createParser(jsonObject.toString());
            rvData = mapper.readValue(parser, new TypeReference<Latest>() {
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rvData;
    }

    /**
     * Jackson approach
     *
     * @param jsonString Path of file
     */
    public static List<Comic> convertJsonSourceFileUseJackson(String jsonString) {
        // Same as the string version, but the argument is a path and Jackson reads that file.
        List<Comic> listItem = null;

        try {
            Log.i("JsonUtil", "Start parsing by Jackson");
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            com.fasterxml.jackson.core.JsonParser parser = factory.createParser(new File(jsonString));
            ListWrapper wrapper = mapper.readValue(parser, ListWrapper.class);
            listItem = wrapper.getList();
            Log.i("JsonUtil", "Parsed by Jackson: size:" + listItem.size());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return listItem;
    }

    /**
     * Parsing only
     *
     * @param jsonString Path of file
     */
    public static StringBuilder readJsonSourceFile(String jsonString) {
        // Returns the whole file decoded as UTF-8, or null on any IOException. The buffer size is
        // file.length() cast to int, so the file must fit in one array, and readFully throws
        // EOFException if fewer bytes arrive.
        StringBuilder sbSum = new StringBuilder();
        try {
            File file = new File(jsonString);
            InputStream in = new FileInputStream(file);
            in.available();
            byte[] buffer = new byte[(int) file.length()];
            // Reads the whole file.
            new DataInputStream(in).readFully(buffer);
            in.close();

            // Convert the buffer into a string.
            sbSum.append(new String(buffer, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            sbSum = null;
        }

        return sbSum;
    }

}
