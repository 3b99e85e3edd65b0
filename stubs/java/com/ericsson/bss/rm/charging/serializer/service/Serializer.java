// Stand-in for Ericsson's charging serializer: the serializer interface.
package com.ericsson.bss.rm.charging.serializer.service;

import java.nio.ByteBuffer;

public interface Serializer<T> {

    /** The data in binary form; the buffer's array holds exactly the bytes. */
    ByteBuffer serializeToByteBuffer(T data) throws SerializerException;

    /** Names the schema the data is written with. */
    String getVersion();
}
