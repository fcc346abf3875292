/*
 * Static helpers for lenient parsing with defaults, deep copying through serialization, bean
 * property copying, Jackson JSON conversion with java.time support, annotated-field lookup up a
 * class hierarchy, and quiet closing. The parse helpers return the default on blank or unparseable
 * input, while the JSON helpers log Jackson failures and rethrow them as RuntimeException.
 */
package com.cyderel.common.util;

import com.cyderel.common.ApplicationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectUtil.class);
	
	/**
	 * Boolean.parseBoolean never throws, so any non-blank text other than a case-insensitive
	 * "true" yields false rather than def. For example, ("yes", true) returns false.
	 */
	public static final boolean parseBooleanQuietly(String s, boolean def) {
		
		return StringUtil.isBlank(s) ? def : parseQuietly(s, def, Boolean::parseBoolean);
		
	}
	
	/**
	 * Text is trimmed before parsing, so " 42 " gives 42, while "4x" or a value beyond int range
	 * gives def.
	 */
	public static final int parseIntQuietly(String s, int def) {
		
		return StringUtil.isBlank(s) ? def : parseQuietly(s, def, Integer::parseInt);
	}
	
	public static final long parseLongQuietly(String s, long def) {
		
		return StringUtil.isBlank(s) ? def : parseQuietly(s, def, Long::parseLong);
		
	}
	
	
	/**
	 * Catches any exception from parseFunction, logs it at info level and returns def; a null val
	 * throws NullPointerException.
	 */
	public static final <T> T parseQuietly(String val, T def, Function<String, T> parseFunction) {
		
		Objects.requireNonNull(val, "value to be parsed is null");
		
		
		if(val != null) {
			try {
				return parseFunction.apply(val.trim());
			} catch(Exception e) {
				LOGGER.info("Failed to parse value {} as {}. Caught exception: {}", val, val.getClass().getSimpleName(), e.getMessage());
				return def;
			}
		}
		return def;
	}
	
	
	
	
	/**
	 * Round-trips the object through Java serialization. On any failure, such as a
	 * non-serializable field, it logs and returns null instead of throwing.
	 */
	public static <T extends Serializable> T deepClone(T o) {
		
		try {
			return SerializationUtils.deserialize(SerializationUtils.serialize(o));
		} catch(Exception e) {
			LOGGER.error("Failed to deep clone: {}", o, e);
			return null;
		}
		
	}
	
	

	/**
	 * Copies each property that has both a getter and a setter by invoking source's setter Method
	 * on target. Target must therefore be an instance of the class declaring each setter, or
	 * invoke throws IllegalArgumentException, which is rethrown as ApplicationException. getClass
	 * has no setter and is skipped. A null target does nothing, and a null source throws
	 * NullPointerException.
	 */
	public static final <S, T> void copyProperties(S source, T target, boolean copyNull) {
		
		if(target == null) return;
		
		try {
			
			BeanInfo beanInfo = Introspector.getBeanInfo(source.getClass());
			
			PropertyDescriptor[] pdList = beanInfo.getPropertyDescriptors();
			
			for(PropertyDescriptor pd : pdList) {
				
				Method writeMethod = pd.getWriteMethod();
				Method readMethod = pd.getReadMethod();
				
				if(readMethod != null && writeMethod != null) {
					Object val = readMethod.invoke(source);
					if(val != null || copyNull) {
						writeMethod.invoke(target, val);
					}
				}
				
			}
		} catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException | IntrospectionException e) {
			LOGGER.error("Exception caught while copying properties from {} to {}", source, target, e);
			throw new ApplicationException(e);
		} 
		
		
	}
	
	
	
	
     /**
      * Builds a new ObjectMapper on every call; JavaTimeModule lets java.time values serialize.
      */
     public static <T> String toJson(T obj){
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JavaTimeModule());
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
        	LOGGER.error("Failed to convert object {} to JSON", obj, e);
        	throw new RuntimeException(e);
        }
     }
     
     
     
	public static <T> T fromJson(String json, Class<T> clz) {
    	 try {
    		ObjectMapper mapper = new ObjectMapper();
    		mapper.registerModule(new JavaTimeModule());
    		return mapper.readValue(json, clz);
    	} catch (JsonProcessingException e) {
    		LOGGER.error("Failed to deserialize json {} into {}:{}", json, clz.getSimpleName(), e.getMessage());
    		throw new RuntimeException(e);
    	}
     }
     
     
     /**
      * canonicalName is a Jackson canonical type, e.g. "java.util.List<java.lang.String>", which
      * allows generic targets. The result is not checked against T, so a mismatch only shows up as
      * ClassCastException where the caller uses the result.
      */
 	public static <T> T fromJson(String json, String canonicalName) {
    	
     	Objects.requireNonNull(json, "Json is null");
     	Objects.requireNonNull(canonicalName, "CanonicalName is null");
    	
     	try {
     		ObjectMapper mapper = new ObjectMapper();
     		mapper.registerModule(new JavaTimeModule());
     		
     		JavaType type = mapper.getTypeFactory().constructFromCanonical(canonicalName);
     		
     		return mapper.readValue(json, type );
     	} catch (JsonProcessingException e) {
     		LOGGER.error("Failed to deserialize json {} into {}", json, canonicalName, e);
     		throw new RuntimeException(e);
     	}
      }
     
     
     
	
	
	/**
	 * Collects annotated fields declared on clz and on each superclass up to, but not including,
	 * Object, with subclass fields first. getDeclaredFields also returns private fields.
	 */
	public static final List<Field> getAnnotatedFields(Class<?> clz, Class<? extends Annotation> annot) {
		
		Objects.requireNonNull(clz, "class instance is null");
		Objects.requireNonNull(annot, "annotation class instance is null");
		
		
		List<Field> fields = new ArrayList<>();
		do {
			fields.addAll(getClassFields(clz, annot));
			clz = clz.getSuperclass();
		} while(clz != null && clz != Object.class && !clz.isInterface());
		
		return fields;
		
		
	}
	
	
	private static final List<Field> getClassFields(Class<?> clz, Class<? extends Annotation> annot) {
		Objects.requireNonNull(clz, "class instance is null");
		Objects.requireNonNull(annot, "annotation class instance is null");
		
		List<Field> fields = new ArrayList<>();
		for(Field f : clz.getDeclaredFields()) {
			if(f.isAnnotationPresent(annot)) {
				fields.add(f);
			}
		}
		
		return fields;
	}
	
	/**
	 * Swallows any Throwable from close, Errors included.
	 */
	public static final void closeQuitely(AutoCloseable c) {
		
		if(c == null) return;
		
		try {
			c.close();
		} catch(Throwable e) {}
	}
}
