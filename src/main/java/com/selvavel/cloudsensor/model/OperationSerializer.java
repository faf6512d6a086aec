package com.selvavel.cloudsensor.model;

import java.lang.reflect.Type;

import unnamed.JsonBuilder;
import unnamed.Node;
import unnamed.SerializationContext;
import unnamed.Serializer;

public class OperationSerializer implements Serializer<Operation> {

    public static final String CREATION_TIME = "creationTime";

    public static final String DEVICE_ID = "deviceId";

    public static final String SELF = "self";

    public static final String STATUS = "status";

    public static final String ID = "id";

    @Override
    public Node serialize(Operation object, Type type, SerializationContext serializationContext) {
        JsonBuilder jobj = new JsonBuilder();

        // Creation time must be set; a null time throws before anything is written.
        jobj.add(CREATION_TIME, object.getCreationTime().toString());
        jobj.add(DEVICE_ID, Integer.valueOf(object.getDeviceId()));
        jobj.add(ID, Integer.valueOf(object.getId()));
        jobj.add(STATUS, object.getStatus());
        jobj.add(SELF, object.getSelf());

        // The key comes from the fragment's simple class name, the same key OperationDeserializer
        // looks for.
        jobj.add(object.getFragmentName(), serializationContext.serialize(object.getFragment()));

        return jobj;
    }
}
