/*
 * Builds an Operation from a JSON object by copying each known field only when its key is present,
 * then picking one fragment type by key. Field names come from OperationSerializer's constants, so
 * both directions use the same keys.
 */
package com.selvavel.cloudsensor.model;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class OperationDeserializer implements JsonDeserializer<Operation> {

    public static final String C8Y_MESSAGE = "c8y_Message";

    public static final String C8Y_RELAY = "c8y_Relay";

    public static final String C8Y_CONFIGURATION = "c8y_Configuration";

    @Override
    public Operation deserialize(JsonElement node, Type type, JsonDeserializationContext context) {
        Operation operation = new Operation();
        // getAsJsonObject throws IllegalStateException if the node is not a JSON object.
        JsonObject jobj = node.getAsJsonObject();

        // Expects ISO-8601 text, such as the DateTime.toString output the serializer writes. Any
        // other text makes parse throw.
        if (jobj.has(OperationSerializer.CREATION_TIME))
            operation.setCreationTime(DateTime.parse(jobj.get(OperationSerializer.CREATION_TIME)
                    .getAsString()));

        if (jobj.has(OperationSerializer.DEVICE_ID))
            operation.setDeviceId(jobj.get(OperationSerializer.DEVICE_ID).getAsInt());

        if (jobj.has(OperationSerializer.SELF))
            operation.setSelf(jobj.get(OperationSerializer.SELF).getAsString());

        if (jobj.has(OperationSerializer.STATUS))
            operation.setStatus(jobj.get(OperationSerializer.STATUS).getAsString());

        if (jobj.has(OperationSerializer.ID))
            operation.setId(jobj.get(OperationSerializer.ID).getAsInt());

        // Only the first key present is used, checked in the order message, relay, configuration.
        // If none is present, the fragment stays null.
        if (jobj.has(C8Y_MESSAGE)) {
            operation.setFragment(context.deserialize(jobj.get(C8Y_MESSAGE), c8y_Message.class));

        } else if (jobj.has(C8Y_RELAY)) {
            operation.setFragment(context.deserialize(jobj.get(C8Y_RELAY), c8y_Relay.class));

        } else if (jobj.has(C8Y_CONFIGURATION)) {
            operation.setFragment(context.deserialize(jobj.get(C8Y_CONFIGURATION),
                    c8y_Configuration.class));
        }

        return operation;
    }
}
