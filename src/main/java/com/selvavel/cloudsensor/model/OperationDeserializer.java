package com.selvavel.cloudsensor.model;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

import unnamed.DeserializationContext;
import unnamed.Deserializer;
import unnamed.JsonBuilder;
import unnamed.Node;

public class OperationDeserializer implements Deserializer<Operation> {

    /**
     * These keys equal the fragment class names, so OperationSerializer writes a fragment back
     * under the key it was read from.
     */
    public static final String C8Y_MESSAGE = "c8y_Message";

    public static final String C8Y_RELAY = "c8y_Relay";

    public static final String C8Y_CONFIGURATION = "c8y_Configuration";

    @Override
    public Operation deserialize(Node node, Type type, DeserializationContext context) {
        Operation operation = new Operation();
        JsonBuilder jobj = node.asObject();

        // Every field is optional. Absent ones keep their defaults, null or 0.
        if (jobj.has(OperationSerializer.CREATION_TIME))
            operation.setCreationTime(DateTime.parse(jobj.get(OperationSerializer.CREATION_TIME)
                    .asString()));

        if (jobj.has(OperationSerializer.DEVICE_ID))
            operation.setDeviceId(jobj.get(OperationSerializer.DEVICE_ID).asInt());

        if (jobj.has(OperationSerializer.SELF))
            operation.setSelf(jobj.get(OperationSerializer.SELF).asString());

        if (jobj.has(OperationSerializer.STATUS))
            operation.setStatus(jobj.get(OperationSerializer.STATUS).asString());

        if (jobj.has(OperationSerializer.ID))
            operation.setId(jobj.get(OperationSerializer.ID).asInt());

        // Only the first fragment present is kept, checked as message, then relay, then
        // configuration. With none, the fragment stays null.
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
