// Stand-in for Ericsson's charging serializer: Avro binary serializer of a generated record.
package com.ericsson.bss.rm.charging.serializer.impl;

import com.ericsson.bss.rm.charging.serializer.service.Serializer;
import com.ericsson.bss.rm.charging.serializer.service.SerializerException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;

public class SerializerImpl<T extends SpecificRecord> implements Serializer<T> {

    private final Schema schema;
    private final SpecificDatumWriter<T> writer;

    public SerializerImpl(Class<T> recordClass) {
        schema = SpecificData.getForClass(recordClass).getSchema(recordClass);
        writer = new SpecificDatumWriter<>(recordClass);
    }

    @Override
    public ByteBuffer serializeToByteBuffer(T data) throws SerializerException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
            writer.write(data, encoder);
            encoder.flush();
            return ByteBuffer.wrap(out.toByteArray());
        } catch (Exception e) {
            throw new SerializerException("Cannot serialize " + schema.getFullName() + ": " + e.getMessage(), e);
        }
    }

    /** The schema's full name and its "version" property, e.g. "...ServiceRequest:1". */
    @Override
    public String getVersion() {
        return schema.getFullName() + ":" + schema.getProp("version");
    }
}
