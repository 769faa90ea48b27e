/*
 * Converts objects to UTF-8 strings and back through ObjectWriter and ObjectReader.
 * serializeResult chooses the class the writer uses from a FileTypes value, serializeAs writes
 * against a given class, and serialize uses the object's runtime class. deserialize reads with a
 * target class and accepts only that exact class. Failures are printed and end in an empty or
 * partial string, or null, rather than an exception.
 */
package com.alvonia.insight.util;

import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.results.BaseResult;
import com.alvonia.insight.results.NetworkFeedbackResult;
import com.alvonia.insight.results.NetworkFeedbackSpeedtestResult;
import com.alvonia.insight.serialization.ObjectReader;
import com.alvonia.insight.serialization.ObjectWriter;
import com.alvonia.insight.serialization.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ResultSerializer {

    /**
     * NF writes the result as NetworkFeedbackResult, NFST as NetworkFeedbackSpeedtestResult, and
     * any other type lets the writer use the object itself; after a SerializationException,
     * whatever bytes reached the stream are still returned.
     */
    public static String serializeResult(FileTypes type, BaseResult result) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ObjectWriter writer = null;

        try {
            writer = new ObjectWriter(baos);

            if (type == FileTypes.NF) {
                writer.writeObject(result, NetworkFeedbackResult.class);
            } else if (type == FileTypes.NFST) {
                writer.writeObject(result, NetworkFeedbackSpeedtestResult.class);
            } else {
                writer.writeObject(result);
            }
        } catch (SerializationException e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        String resultString = "";

        try {
            resultString = new String(baos.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return resultString;
    }

    /**
     * Null or empty input returns null before any reading; an UnsupportedEncodingException leaves
     * result null, which also ends in null.
     */
    public static Object deserialize(String objectString, Class<?> targetClass) {
        if (objectString == null)
            return null;

        if (objectString.length() == 0)
            return null;

        Object result = null;

        ByteArrayInputStream bais = null;
        ObjectReader or = null;
        try {
            bais = new ByteArrayInputStream(objectString.getBytes("UTF-8"));
            or = new ObjectReader(bais);

            result = or.readObject(targetClass);
            or.close();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (SerializationException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if (result == null)
            return null;

        // This uses equals rather than isInstance, so an instance of a subclass of targetClass is
        // rejected and null is returned.
        if (targetClass.equals(result.getClass()) == false)
            return null;

        return result;
    }

    public static String serializeAs(Object obj, Class<?> targetClass) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ObjectWriter writer = null;

        try {
            writer = new ObjectWriter(baos);
            writer.writeObject(obj, targetClass);
        } catch (SerializationException e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        String resultString = "";

        try {
            resultString = new String(baos.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return resultString;
    }

    /**
     * obj must not be null, since its getClass() picks the class to write as.
     */
    public static String serialize(Object obj) {
        return serializeAs(obj, obj.getClass());
    }
}
