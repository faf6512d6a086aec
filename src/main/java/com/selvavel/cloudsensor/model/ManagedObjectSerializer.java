/*
 * Turns a ManagedObject into a JSON object with type, time, source, a text for events, and one
 * member per fragment. A Measurement fragment becomes a nested object of its labelled values under
 * a device-dependent name, and any other fragment is serialized whole under its class name.
 */
package com.selvavel.cloudsensor.model;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public class ManagedObjectSerializer implements JsonSerializer<ManagedObject> {

	private String getFragmentName(Measurement measurement) {
		String fragmentName = measurement.getFragmentName().toString();
		// For any device other than "smartphone", "Sensor Tag" is inserted after the underscore,
		// so "c8y_Luxometer" becomes "c8y_Sensor TagLuxometer". A null device throws here.
		if (!measurement.getDevice().equals("smartphone")) {
			fragmentName = fragmentName.replace("_", "_Sensor Tag");
		}
		return fragmentName;
	}

	@Override
	public JsonElement serialize(ManagedObject managedObject, Type type,
			JsonSerializationContext serializationContext) {
		JsonObject builder = new JsonObject();

		// add type and time field
		builder.addProperty("type", managedObject.getType());
		// Time must be set, because a null time throws here.
		builder.addProperty("time", managedObject.getTime().toString());

		// add source object
		builder.add("source", serializationContext.serialize(managedObject.getSource()));

		if (managedObject instanceof Event) {
			Event event = (Event) managedObject;
			builder.addProperty("text", event.getText());
		}

		// add fragments; measurements are written as objects of their values
		for (Object object : managedObject.getFragments()) {
			if (object instanceof Measurement) {
				Measurement measurement = (Measurement) object;
				JsonObject fragmentBuilder = new JsonObject();
				HashMap<String, MeasurementValue> hashMap = measurement.getMeasurementValueHashMap();

				for (Map.Entry<String, MeasurementValue> entry : hashMap.entrySet()) {
					fragmentBuilder.add(entry.getKey(),
							serializationContext.serialize(entry.getValue()));
				}
				builder.add(getFragmentName(measurement), fragmentBuilder);
			} else {
				// A c8y_Relay fragment, for example, is written under the key "c8y_Relay". A later
				// fragment with the same key replaces the earlier one.
				builder.add(object.getClass().getSimpleName(),
						serializationContext.serialize(object));
			}
		}

		return builder;
	}
}
