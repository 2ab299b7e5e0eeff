/*
 * Keeps settings in a `Properties` map tied to one file. `load` reads the file into the map and
 * `store` writes the whole map back. `getProperty` and `setProperty` act only in memory, so
 * changes are lost unless `store` is called.
 */
package com.telvelor.hyperconference;

import com.telvelor.hyperconference.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stores properties in a flexible manner.
 * Pretty much a wrapper.
 */
public class PropertyManager {
	private final File propFile;
	
	Properties properties = new Properties();
	
	public PropertyManager(File propertyFile) {
		this.propFile = propertyFile;
	}
	
	public boolean load() {
		// A missing file is not an error: the method reports false and the map stays as it was.
		if (!propFile.exists()) {
			return false;
		}
		
		InputStream is = null;
		
		try {
			is = new FileInputStream(propFile);
			// Loading merges into the existing map, so keys absent from the file keep any values
			// already set.
			properties.load(is);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on both the success path and the failure path, so the stream is closed either
			// way.
			Util.cleanClose(is);
		}
		
		return true;
	}
	
	public boolean store() {
		OutputStream os = null;
		
		try {
			// Creating the stream truncates or creates the file, so it always holds exactly the
			// current map.
			os = new FileOutputStream(propFile);
			properties.store(os, "HyperConference Properties");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			Util.cleanClose(os);
		}
		
		return true;
	}
	
	public String getProperty(String property) {
		return this.properties.getProperty(property);
	}
	
	public String getProperty(String property, String fallback) {
		return this.properties.getProperty(property, fallback);
	}
	
	public void setProperty(String property, String value) {
		this.properties.setProperty(property, value);
	}
}
