package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

/**
 * Writes a @SerializedMessage object as one MessagePack array holding each @FieldIndex field at its
 * index, the superclasses' fields included, and reads it back.
 */
public class ProtoSerializer {

    public ProtoWriter newWriter(OutputStream out) {
        return new ProtoWriter(this, MessagePack.newDefaultPacker(out));
    }

    public byte[] serialize(Object obj) throws IOException {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        pack(packer, obj);
        return packer.toByteArray();
    }

    /**
     * Elements after the class's last index are skipped; a missing element is allowed only for an
     * @OptionalField.
     */
    public <T> T deserialize(byte[] src, Class<T> type) throws IOException {
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(src)) {
            return unpack(unpacker, type);
        }
    }

    void pack(MessagePacker packer, Object obj) throws IOException {
        Field[] fields = indexedFields(obj.getClass());
        packer.packArrayHeader(fields.length);
        try {
            for (Field field : fields) {
                packValue(packer, field == null ? null : field.get(obj));
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    private void packValue(MessagePacker packer, Object value) throws IOException {
        if (value == null) {
            packer.packNil();
        } else if (value instanceof Byte) {
            packer.packByte((Byte) value);
        } else if (value instanceof Integer) {
            packer.packInt((Integer) value);
        } else if (value instanceof Long) {
            packer.packLong((Long) value);
        } else if (value instanceof String) {
            packer.packString((String) value);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            packer.packArrayHeader(list.size());
            for (Object item : list) {
                packValue(packer, item);
            }
        } else {
            pack(packer, value);
        }
    }

    private <T> T unpack(MessageUnpacker unpacker, Class<T> type) throws IOException {
        int size = unpacker.unpackArrayHeader();
        Field[] fields = indexedFields(type);
        try {
            T obj = type.getDeclaredConstructor().newInstance();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (i >= size) {
                    if (field != null && !field.isAnnotationPresent(OptionalField.class)) {
                        throw new IOException("Missing required field " + field.getName() + " of " + type.getName());
                    }
                } else if (field == null) {
                    unpacker.skipValue();
                } else {
                    field.set(obj, unpackValue(unpacker, field.getType(), field.getGenericType()));
                }
            }
            for (int i = fields.length; i < size; i++) {
                unpacker.skipValue();
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private Object unpackValue(MessageUnpacker unpacker, Class<?> type, Type genericType) throws IOException {
        if (unpacker.tryUnpackNil()) {
            return null;
        } else if (type == byte.class) {
            return unpacker.unpackByte();
        } else if (type == int.class) {
            return unpacker.unpackInt();
        } else if (type == long.class) {
            return unpacker.unpackLong();
        } else if (type == String.class) {
            return unpacker.unpackString();
        } else if (List.class.isAssignableFrom(type)) {
            Class<?> itemType = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
            int size = unpacker.unpackArrayHeader();
            List<Object> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(unpackValue(unpacker, itemType, itemType));
            }
            return list;
        }
        return unpack(unpacker, type);
    }

    /**
     * The class's indexed fields and its superclasses', each at its index; null where no field has
     * that index.
     */
    private static Field[] indexedFields(Class<?> type) {
        List<Field> found = new ArrayList<>();
        int size = 0;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                FieldIndex index = field.getAnnotation(FieldIndex.class);
                if (index != null && !field.isAnnotationPresent(IgnoredField.class)) {
                    field.setAccessible(true);
                    found.add(field);
                    size = Math.max(size, index.value() + 1);
                }
            }
        }
        Field[] fields = new Field[size];
        for (Field field : found) {
            fields[field.getAnnotation(FieldIndex.class).value()] = field;
        }
        return fields;
    }
}
