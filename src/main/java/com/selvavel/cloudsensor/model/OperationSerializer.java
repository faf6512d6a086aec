/*
 * Writes an Operation as a JSON object with its creation time, ids, status, self link and one
 * fragment member, using the key names the deserializer also reads.
 */
package com.selvavel.cloudsensor.model;

import java.lang.reflect.Type;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public class OperationSerializer implements JsonSerializer<Operation> {

    public static final String CREATION_TIME = "creationTime";

    public static final String DEVICE_ID = "deviceId";

    public static final String SELF = "self";

    public static final String STATUS = "status";

    public static final String ID = "id";

    @Override
    public JsonElement serialize(Operation object, Type type, JsonSerializationContext serializationContext) {
        JsonObject jobj = new JsonObject();

        // Creation time must be set, because a null value throws here.
        jobj.addProperty(CREATION_TIME, object.getCreationTime().toString());
        jobj.addProperty(DEVICE_ID, object.getDeviceId());
        jobj.addProperty(ID, object.getId());
        jobj.addProperty(STATUS, object.getStatus());
        jobj.addProperty(SELF, object.getSelf());

        // The fragment goes under its simple class name, so a c8y_Relay fragment lands under
        // "c8y_Relay" and is read back as that type.
        jobj.add(object.getFragmentName(), serializationContext.serialize(object.getFragment()));

        return jobj;
    }
}
