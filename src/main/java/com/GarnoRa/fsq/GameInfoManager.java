/*
 * Keeps the game's launch settings in a static string table and expands {0:name} placeholders in
 * them. Init seeds the table with the storage path and the OS. LoadClientConfigLocal and
 * LoadClientConfigRemote then fill the table from JSON text, expanding each value against the
 * entries already present. LoadClientConfigRemote also copies keys that match ClientConfig's
 * public fields into a new ClientConfig. Alongside the expanded table, m_dicLocalConfig keeps the
 * raw values, and SaveClientConfig writes those to the file named by the client_config_local
 * entry. All state is static, so every caller shares one table.
 */
package com.GarnoRa.fsq;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameInfoManager  {
	/**
	 * Matches "{0:", then word characters, then "}", for example {0:ticks}; an empty name {0:}
	 * also matches.
	 */
	private final static String regex = "\\{0:\\w*\\}"; 
	private static HashMap<String,String> m_dicAttibute = new HashMap<String,String>();
	/**
	 * Raw values as read or set for saving, with placeholders kept, so a saved file re-expands
	 * them against the table on the next load.
	 */
	private static JSONObject m_dicLocalConfig = new JSONObject();
	private static Pattern m_pattern = Pattern.compile(regex);
	    
	
	/**
	 * Must run before any config load so that {0:persistent_path} and {0:os} expand to these
	 * values rather than to the empty string.
	 */
	public static void Init(String persistent_path){
		m_dicAttibute.put("persistent_path",persistent_path);
		m_dicAttibute.put("os","Android");
	}
	
	private static boolean HasMatch(String key) {
	    return m_pattern.matcher(key).find();
	}
	
	// Replaces each {0:name} placeholder with the current time ("ticks") or a stored attribute
	private static String GetFormat(String key){
		Matcher m = m_pattern.matcher(key);
	    StringBuffer sb = new StringBuffer();
	    while(m.find()){
	    	String name = m.group();
	    	// Strips the three-character "{0:" prefix and the closing brace, so
	    	// "{0:persistent_path}" becomes "persistent_path".
	    	name = name.substring(3, name.length() - 1);
	        if(name.equals("ticks")){
	        	long ticks = Calendar.getInstance().getTimeInMillis(); 
	        	String v = Long.toString(ticks);
	            m.appendReplacement(sb, v);
	        }else{
	            // Names not in the table expand to "", so "{0:missing}/a.json" becomes "/a.json";
	            // quoteReplacement keeps any $ or \ in the value literal.
	            String v = GetAttibute(name);
	            m.appendReplacement(sb, Matcher.quoteReplacement(v));
	        }
	
	    }
	    m.appendTail(sb);
	    return sb.toString();
	}
	
	/**
	 * Returns false for null or empty text, or for text that is not a JSON object. Keys already in
	 * the table are overwritten and others are kept, so a later call layers its values over an
	 * earlier one.
	 */
	public static boolean LoadClientConfigLocal(String strJson) {
		if(strJson != null && !strJson.isEmpty()){
			try {   
				JSONObject result = new JSONObject(strJson);
				if(result != null){
					// Plain values first, so placeholders in the second pass can refer to them
					Iterator<String> keys = result.keys();
	                while(keys.hasNext()){
	                	String key = keys.next();
	                	String value = result.opt(key).toString();
	                    if(!HasMatch(value)){
                            // The value has no placeholder, so GetFormat returns it unchanged.
                            String formatValue = GetFormat(value);
		                    m_dicAttibute.put(key,formatValue);
                            m_dicLocalConfig.put(key,value);
                        }
	                }
	                keys = result.keys();
	                while(keys.hasNext()){
	                	String key = keys.next();
		                String value = result.opt(key).toString();
	                    // A placeholder naming a plain key of the same text always finds it,
	                    // because the first pass stored all of those; a placeholder naming another
	                    // placeholder-valued key sees it only if that key was handled earlier in
	                    // this loop.
	                    if(HasMatch(value)){
                            String formatValue = GetFormat(value);
		                    m_dicAttibute.put(key,formatValue);
                            m_dicLocalConfig.put(key,value);
	                    }
	                }
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Returns null for null or empty text; if the JSON fails to parse, it returns a ClientConfig
	 * with every field left at 0.
	 */
	public static ClientConfig LoadClientConfigRemote(String strJson) {
		if(strJson != null && !strJson.isEmpty()){
			ClientConfig clientConf = new ClientConfig();
			// getFields lists only public fields, so a JSON key equal to one of ClientConfig's
			// field names, such as code_version, fills that field instead of the attribute table.
			Field[] fields = ClientConfig.class.getFields();
			HashMap<String,Field> name_fields = new HashMap<String,Field>(); 
			for(int i=0;i<fields.length;i++){
				 name_fields.put(fields[i].getName(), fields[i]);
			}
			try {   
				JSONObject result = new JSONObject(strJson);
				if(result != null){
					Iterator<String> keys = result.keys();
	                while(keys.hasNext()){
	                	String key = keys.next();
		                String value = result.opt(key).toString();
		                String formatValue = GetFormat(value);
		                Field field = name_fields.get(key);
			            if(field != null) {
			            	SetField(field,clientConf,formatValue);
			            } else{
			            	// Keys matched to a field are not put in the table, so
			            	// GetAttibute("code_version") still reports the earlier value.
			            	m_dicAttibute.put(key,formatValue);
			            }
		                 // Every raw value, whether matched or not, is queued for the next
		                 // SaveClientConfig.
		                 m_dicLocalConfig.put(key,value);
	                }
				}
				return clientConf;
			} catch (JSONException e) {
				e.printStackTrace();
				return clientConf;
			}
		}
		return null;
	}
	
	public static void SetAttibute(String key,String value) {
		m_dicAttibute.put(key, value);
	}
	
	/**
	 * Unlike SetAttibute, the value is also written by the next SaveClientConfig; it is stored as
	 * given, so a placeholder here is saved but not expanded now.
	 */
	public static void SetAttibuteForSave(String key,String value) {
		m_dicAttibute.put(key, value);
		try {
			m_dicLocalConfig.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing key yields "" rather than null, which the typed getters below turn into 0 or
	 * false.
	 */
	public static String GetAttibute(String key) {
		String value = m_dicAttibute.get(key);
		if(value == null) {value = "";}
		return value;
	}
	public static long GetAttibuteLong(String key) {
		String return_val = GetAttibute(key);
		// A missing key reads as 0; any other non-numeric text throws NumberFormatException.
		return return_val.isEmpty() ? 0 : Long.parseLong(return_val);
	}
	public static int GetAttibuteInt(String key) {
		String return_val = GetAttibute(key);
		return return_val.isEmpty() ? 0 : Integer.parseInt(return_val);
	}
	
	public static boolean GetAttibuteBool(String key) {
		String return_val = GetAttibute(key);
		// Only the exact text "1" counts as true; "true" and "yes" both read as false.
		return return_val.equals("1");
	}
	/**
	 * Every entry is written as a quoted string, so versionCode 12 becomes "versionCode":"12"; the
	 * reload reads values with toString, so the text round-trips. Checking hasNext before each
	 * write leaves the comma off after the last key.
	 */
	public static void SaveClientConfig(){
		String pathClientConfig = GetAttibute("client_config_local");
        File f = new File(pathClientConfig);
        try {
            if(f.exists()) {
        		f.createNewFile();
        	}
            FileWriter fw = new FileWriter(f,false);
            fw.write("{\n");
            Iterator<String> keys = m_dicLocalConfig.keys();
            while(keys.hasNext()){
            	String key = keys.next();
                String value = m_dicLocalConfig.opt(key).toString();
                if(keys.hasNext()){
                	fw.write(String.format("\t\"%s\":\"%s\",\n", key,value));
                }else{
                	fw.write( String.format("\t\"%s\":\"%s\"\n", key,value));
                }
            }
            fw.write("}");
            fw.close();
        } catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Parses strVal by the field's declared type and leaves fields of any other type unchanged.
	 * Only IllegalAccessException is caught, so text that fails to parse for a numeric field
	 * throws NumberFormatException to the caller.
	 */
	private static void SetField(Field field,Object object,String strVal){
		Class<?> type = field.getType();
		try{
			if(type == int.class){
			    field.setInt(object, Integer.parseInt(strVal));
			}else if(type == long.class){
			    field.setLong(object, Long.parseLong(strVal));
			}else if(type == float.class){
				field.setFloat(object, Float.parseFloat(strVal));
			}else if(type == double.class){
			    field.setDouble(object, Double.parseDouble(strVal));
			}else if(type == boolean.class){
			    field.setBoolean(object, Boolean.parseBoolean(strVal));
			}else if(type == String.class){
			    field.set(object,strVal);
			}else if(type == byte.class){
			    field.setByte(object, Byte.parseByte(strVal));
			}else if(type == short.class){
			    field.setShort(object, Short.parseShort(strVal));
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
