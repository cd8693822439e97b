/*
 * Builds Gson instances with their own date and boolean handling, and converts org.json values by
 * handing their string form to Gson. Dates are read from Unix seconds, a date-time or a date
 * alone, in the Europe/Berlin zone, and are always written back as the date-time. Booleans are
 * read from JSON booleans, numbers or strings.
 */
package helper;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Gson {
    /**
     * A new Gson is built on each call; the boolean adapter is registered for both the boxed and
     * the primitive type, so either kind of field uses it.
     */
    public static com.google.gson.Gson getInstance() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanTypeAdapter());
        gsonBuilder.registerTypeAdapter(boolean.class, new BooleanTypeAdapter());
        return gsonBuilder.create();
    }

    /**
     * Goes through the JSON text, so the object is serialized and then parsed again.
     */
    public static <K> K fromJson(JSONObject jsonObject, Class<K> jType) {
        return getInstance().fromJson(jsonObject.toString(), jType);
    }

    public static <K> K fromJson(JSONArray jsonArray, Class<K> jType) {
        return getInstance().fromJson(jsonArray.toString(), jType);
    }

    public static final class DateTypeAdapter extends TypeAdapter<Date> {
        /**
         * Returns the adapter only for exactly Date; null tells Gson to look for another adapter.
         */
        public final static TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
            @SuppressWarnings("unchecked")
                    @Override
            public <T> TypeAdapter<T> create(com.google.gson.Gson gson, TypeToken<T> typeToken) {
                return typeToken.getRawType() == Date.class
                        ? (TypeAdapter<T>) new DateTypeAdapter()
                        : null;
            }
        };
        /**
         * SimpleDateFormat is not thread-safe, so every use of these two formats goes through a
         * synchronized method.
         */
        private final DateFormat mysqlFormat;
        private final DateFormat dateOnlyFormat;

        public DateTypeAdapter() {
            mysqlFormat = buildIso8601Format();
            dateOnlyFormat = buildDateOnlyFormat();
        }

        public static DateFormat buildIso8601Format() {
            // Locale.US keeps formatting and parsing independent of the device locale.
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            iso8601Format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
            return iso8601Format;
        }
        public static DateFormat buildDateOnlyFormat() {
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            iso8601Format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
            return iso8601Format;
        }

        @Override public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Gson's nextString also returns a JSON number as its text, so numeric timestamps
            // reach the parser too.
            return deserializeToDate(in.nextString());
        }

        // Accepts a Unix timestamp in seconds, a date-time or a date only
        private synchronized Date deserializeToDate(String json) {
            try {
                // A whole-number string is always taken as seconds, so "60" becomes 60000 ms after
                // the epoch.
                return new Date(Long.parseLong(json) * 1000);
            } catch (NumberFormatException e) {
            }
            try {
                // The date-time pattern is tried first; a string holding only a date fails here
                // and is parsed below as midnight Berlin time.
                return mysqlFormat.parse(json);
            } catch (ParseException ignored) {
            }
            try {
                return dateOnlyFormat.parse(json);
            } catch (ParseException e) {
                // Wrapped so Gson reports the unparseable text as a syntax error.
                throw new JsonSyntaxException(json, e);
            }
        }

        @Override public synchronized void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            // Always uses the date-time pattern, so a value read from seconds or from a bare date
            // is written back in that form.
            String dateFormatAsString = mysqlFormat.format(value);
            out.value(dateFormatAsString);
        }
    }

    public static final class BooleanTypeAdapter extends TypeAdapter<Boolean> {
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.booleanValue());
            }
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            JsonToken peek = in.peek();

            switch (peek) {
                case BOOLEAN:
                    return in.nextBoolean();
                case NULL:
                    in.nextNull();
                    return null;
                case NUMBER:
                    // Any non-zero integer gives true and 0 gives false; nextInt throws for a
                    // number that is not an int.
                    return in.nextInt() != 0;
                case STRING:
                    // Only "true", in any case, gives true; any other text, including "1", gives
                    // false.
                    return Boolean.parseBoolean(in.nextString());
                default:
                    // Arrays and objects end here.
                    throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
            }
        }
    }
}
