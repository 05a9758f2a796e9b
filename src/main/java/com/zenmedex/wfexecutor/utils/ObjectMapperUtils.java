/*
 * Holds one lazily created Jackson ObjectMapper behind a double-checked-locking singleton.
 * cloneObject uses it to deep-copy an object by writing it to a JSON string and reading that
 * string back as the given class.
 */
package com.zenmedex.wfexecutor.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

public class ObjectMapperUtils {
    private ObjectMapper objectMapper = new ObjectMapper();

    private ObjectMapperUtils() {
    }

    /**
     * volatile ensures that a thread seeing a non-null instance also sees it fully constructed.
     */
    private static volatile ObjectMapperUtils instance;

    public static ObjectMapperUtils getInstance() {
        if (instance == null) { /* 1st check (avoid "expensive" blocking) */
            synchronized (ObjectMapperUtils.class) {
                if (instance == null) { /* 2nd check (just in case there were two threads that called getInstance() at the same time */
                    instance = new ObjectMapperUtils();
                }
            }
        }
        return instance;
    }

    /**
     * The copy contains only what Jackson serializes for clazz, and the cast to T is unchecked.
     * JsonProcessingException is rethrown as a RuntimeException.
     */
    public static <T> T cloneObject(T object, Class clazz) {
        ObjectReader objectReader = getInstance().objectMapper.readerFor(clazz);
        ObjectWriter objectWriter = getInstance().objectMapper.writerFor(clazz);
        try {
            return objectReader.readValue(objectWriter.writeValueAsString(object));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

}
