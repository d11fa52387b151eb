package com.alrara.jsonparser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.alrara.system.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON content parser.
 * 
 */
public class JsonParser {

	public final static String TAG = "JSONParserTest";

	/**
	 * Callback used for parsing object categories.
	 */
	public interface Callback {

		/**
		 * Call this method on of each json object start tag.
		 * 
		 * @param objectTitle
		 *            Title set in schema, empty if not set.
		 * @param objectName
		 *            Key set in schema, can be <code>null</code>.
		 */
		public void startObject(String objectTitle, String objectName);

		/**
		 * Call this method on of each json object end tag.
		 * 
		 * @param objectTitle
		 *            Title set in schema, empty if not set.
		 * @param objectName
		 *            Key set in schema, can be <code>null</code>.
		 * @param values
		 *            Values (properties) of the current object readed from JSON.
		 */
		public void endObject(String objectTitle, String objectName, Map<String, Value> values);
	}

	/**
	 * Holds exactly one of five kinds of value. The constructor used decides which getter means
	 * anything; the others return their defaults (null, 0, 0.0, false). No type tag is stored, so
	 * the caller must know the schema type to pick the getter.
	 */
	public class Value {
		private String stringValue;
		private double doubleValue;
		private long longValue;
		private boolean booleanValue;
		private List<Value> arrayValue;

		public Value(String value) {
			this.stringValue = value;
		}

		public Value(double value) {
			this.doubleValue = value;
		}

		public Value(long value) {
			this.longValue = value;
		}

		public Value(boolean value) {
			this.booleanValue = value;
		}

		public Value(List<Value> value) {
			this.arrayValue = value;
		}

		public String getStringValue() {
			return stringValue;
		}

		public double getDoubleValue() {
			return doubleValue;
		}

		public long getLongValue() {
			return longValue;
		}

		public boolean getBooleanValue() {
			return booleanValue;
		}

		public List<Value> getArrayValue() {
			return arrayValue;
		}

		/**
		 * Falls back to Object.toString for non-string values and for a null string.
		 * QueryResponseParser builds combination keys from List.toString of string ids, so this
		 * string form is part of those keys.
		 */
		public String toString() {
			return (stringValue != null) ? stringValue : super.toString();
		}
	}

	private Callback callback;

	private boolean failOnUnknownProperty = false;

	/**
	 * Constructs parser with parameterized behavior.
	 * 
	 * @param failOnUnknownProperty
	 *            If set to true, then parser throws {@link IOException} when unknown value found that is not defined in the schema.
	 *            Otherwise such value is skipped during parsing.
	 */
	public JsonParser(boolean failOnUnknownProperty) {
		this.failOnUnknownProperty = failOnUnknownProperty;
	}

	/**
	 * Reads the JSON response and parses it
	 * 
	 * @param schemaInputStream
	 *            Schema JSON definition. Must be present, accurate and has UTF-8 charset.
	 * @param jsonInputStream
	 *            JSON content input stream.
	 * @param callback
	 *            Callback for parsing.
	 * @throws IOException
	 *             If JSON reading fails.
	 * @throws JSONException
	 *             If schema reading fails.
	 */
	public void parse(InputStream schemaInputStream, InputStream jsonInputStream, Callback callback) throws IOException, JSONException {
		// Kept in a field so the recursive read methods can reach it. An instance therefore runs
		// one parse at a time.
		this.callback = callback;

		// The schema is read and its stream closed before the JSON stream is touched.
		JSONObject schema = getSchema(schemaInputStream);

		readJsonStream(jsonInputStream, schema);
	}

	/**
	 * Reads json stream and calls callback on each json object.
	 * 
	 * @param jsonInput
	 *            Json input stream.
	 * @param schema
	 *            Json object schema.
	 * @throws IOException
	 * @throws JSONException
	 */
	private void readJsonStream(InputStream jsonInput, JSONObject schema) throws IOException, JSONException {
		// Closing the JsonReader in finally also closes the wrapped input stream, even when
		// parsing throws.
		JsonReader reader = new JsonReader(new InputStreamReader(jsonInput, "UTF-8"));

		try {
			// The root value gets a null name, so the callback sees objectName null only for the
			// root object.
			this.readValueBySchema(reader, schema, null);
		} finally {
			reader.close();
		}
	}

	/**
	 * Read values from JSON reader according json object schema. Values and objects are checked against object schema (values types,
	 * required/optional values). Values that are not defined in schema are skipped or rejected, depending on the parser settings.
	 * 
	 * @param reader
	 *            Json reader. Can be stream token (object delimiter, array delimiter), name or value.
	 * @param objectSchema
	 *            Json object definition schema.
	 * @param objectName
	 *            Name of the object in JSON.
	 * @return Value parsed from JSON: number (double), integer (long), boolean, string (possibly null) or array.
	 *         <code>null</code> for objects, which are passed to the callback.
	 * @throws IOException
	 *             Value does not match schema.
	 * @throws JSONException
	 *             Schema cannot be processed.
	 */
	private Value readValueBySchema(JsonReader reader, JSONObject objectSchema, String objectName) throws IOException, JSONException {
		Value value = null;
		// Throws JSONException when a property schema has no "type".
		String type = objectSchema.getString("type");
		try {
			// JsonReader also accepts numeric strings here. A value that cannot be read as the
			// requested number, such as 1.5 for an integer, raises NumberFormatException, which is
			// handled below.
			if (type.equals("number")) {
				value = new Value(reader.nextDouble());
			} else if (type.equals("integer")) {
				value = new Value(reader.nextLong());
			} else if (type.equals("boolean")) {
				value = new Value(reader.nextBoolean());
			} else if (type.equals("string")) {
				// Only "string" accepts JSON null. A null for number, integer or boolean raises
				// IllegalStateException and so becomes an IOException.
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
					value = new Value((String) null);
				} else {
					value = new Value(reader.nextString());
				}
			} else if (type.equals("object")) {
				// Objects yield no Value. Their content reaches the caller only through the
				// callback, so the parent's values map has no entry for them.
				readObjectBySchema(reader, objectSchema, objectName);
			} else if (type.equals("array")) {
				List<Value> array = readArrayBySchema(reader, objectSchema, objectName);
				if (array != null) {
					value = new Value(array);
				}
			} else {
				throw new JSONException("Invalid JSON Schema type: " + type);
			}
		} catch (NumberFormatException e) {
			L.e(TAG, "Wrong value format. Value: '" + objectName + "' type: " + type, e);
			throw new IOException("Wrong value format. Value: '" + objectName + "' type: " + type, e);
		} catch (IllegalStateException e) {
			L.e(TAG, "Illegal JSON state. Value: '" + objectName + "' type: " + type, e);
			throw new IOException("Illegal JSON state. Value: '" + objectName + "' type: " + type, e);
		}

		return value;
	}

	/**
	 * Read JSON object according the schema and calls callback with read values. It is recursive while inner objects are processed
	 * by {@link #readValueBySchema(JsonReader, JSONObject, String)} which eventually calls {@link #readObjectBySchema(JsonReader, JSONObject, String)}.
	 * 
	 * @param reader
	 *            Json reader.
	 * @param objectSchema
	 *            Json object definition schema.
	 * @param objectName
	 *            Name of the object in JSON.
	 * @throws IOException
	 *             Value does not match schema.
	 * @throws JSONException
	 *             Schema cannot be processed.
	 */
	private void readObjectBySchema(JsonReader reader, JSONObject objectSchema, String objectName) throws IOException, JSONException {
		JSONObject properties = objectSchema.getJSONObject("properties");
		// optString yields "" when the schema has no title, as the Callback docs state.
		String objectTitle = objectSchema.optString("title");
		// Every schema property starts as pending and is removed once read. Optional ones are
		// dropped after the object ends, so any name left is required and missing.
		Set<String> requiredNames = new HashSet<String>();

		// set all properties names as setRequired (we mark values that has been read till the end)
		for (Iterator<String> iterator = properties.keys(); iterator.hasNext();) {
			String fieldName = iterator.next();
			requiredNames.add(fieldName);
		}

		// Fires before any property is read. Nested objects therefore start and end between their
		// parent's start and end, e.g. root start, segment start, segment end, root end.
		callback.startObject(objectTitle, objectName);

		Map<String, Value> values = new HashMap<String, Value>();

		reader.beginObject();
		while (reader.hasNext()) {
			String valueName = reader.nextName();
			// A name repeated in the JSON is read again, and the later value replaces the earlier
			// one in values.
			JSONObject propertySchema = properties.optJSONObject(valueName);
			if (propertySchema != null) {
				// valueName exists in the schema, we can do next...
				Value value = readValueBySchema(reader, propertySchema, valueName);

				// Nested objects return null and are not stored, yet their name still counts as
				// present.
				if (value != null) {
					values.put(valueName, value);
				}

				requiredNames.remove(valueName);
			} else { // otherwise we skip the value (not defined in the schema) or throw IOException
				if (this.failOnUnknownProperty) {
					L.w(TAG, "Fail on unknown value (not defined in the schema) '" + valueName + "' in " + objectName);
					throw new IOException("Unknown JSON value name: " + valueName + " in " + objectName);
				} else {
					L.w(TAG, "Skipping unknown value (not defined in the schema) '" + valueName + "' in " + objectName);
					// skipValue consumes the whole value, including nested objects and arrays, so
					// the reader stays aligned on the next name.
					reader.skipValue();
				}
			}
		}
		reader.endObject();

		// specify that property is not required
		if (requiredNames.size() > 0) {
			for (Iterator<String> iterator = requiredNames.iterator(); iterator.hasNext();) {
				String valueName = iterator.next();
				// Properties are required by default; only an explicit "required": false makes one
				// optional.
				if (!properties.getJSONObject(valueName).optBoolean("required", true)) {
					iterator.remove();
				}
			}
		}

		if (requiredNames.size() > 0) {
			// Thrown after startObject but before endObject, so the callback never receives the
			// values of an incomplete object.
			throw new IOException("Missing JSON values: " + requiredNames.toString() + " in " + objectName);
		}

		callback.endObject(objectTitle, objectName, values);
	}

	/**
	 * Read JSON array according the schema.
	 * 
	 * @param reader
	 *            Json reader.
	 * @param objectSchema
	 *            Json object definition schema.
	 * @param objectName
	 *            Name of the object in JSON.
	 * @return Array as list, empty if the JSON value is <code>null</code>.
	 * @throws IOException
	 *             Value does not match schema.
	 * @throws JSONException
	 *             Schema cannot be processed.
	 */
	private List<Value> readArrayBySchema(JsonReader reader, JSONObject objectSchema, String objectName) throws IOException, JSONException {
		// Array schemas must have "items", otherwise JSONException. Every element uses that one
		// schema and the array's own name, so objects inside an array reach the callback under the
		// array property's name.
		JSONObject itemsSchema = objectSchema.getJSONObject("items");

		List<Value> array = new ArrayList<Value>();
		// JSON null for an array gives an empty list, never null.
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
		} else {
			reader.beginArray();
			while (reader.hasNext()) {
				Value val = readValueBySchema(reader, itemsSchema, objectName);
				// Object elements return null and are left out, so an array of objects yields an
				// empty list; its objects only reach the callback.
				if (val != null) {
					array.add(val);
				}
			}
			reader.endArray();
		}

		return array;
	}

	/**
	 * Gets the schema from the schema input stream.
	 * 
	 * @param schemaInputStream
	 *            Schema input stream with UTF-8 charset.
	 * @return Json object schema definition.
	 * @throws IOException
	 *             Input/output exception has occurred.
	 * @throws JSONException
	 *             JSON exception has occurred.
	 */
	private JSONObject getSchema(InputStream schemaInputStream) throws JSONException, IOException {
		String schemaString = null;
		try {
			// The second argument is the buffer size in chars. It affects read chunking only, not
			// what is read.
			BufferedReader reader = new BufferedReader(new InputStreamReader(schemaInputStream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			schemaString = sb.toString();
		} finally {
			// The stream is closed even when reading fails. A failed close is ignored so it cannot
			// replace the read result or exception.
			if (schemaInputStream != null) {
				try {
					schemaInputStream.close();
				} catch (IOException x) {
					// we try to read all data from body so this should normally not happen
				}
			}
		}

		// Parsed only after the stream is closed. Malformed schema text raises JSONException here.
		return new JSONObject(schemaString);
	}
}
