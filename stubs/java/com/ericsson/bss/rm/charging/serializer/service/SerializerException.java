// Stand-in for Ericsson's charging serializer: the serialization failure.
package com.ericsson.bss.rm.charging.serializer.service;

public class SerializerException extends Exception {

    public SerializerException(String message, Throwable cause) {
        super(message, cause);
    }
}
