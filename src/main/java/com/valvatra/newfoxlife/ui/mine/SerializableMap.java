package com.valvatra.newfoxlife.ui.mine;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries a map through an Intent's Bundle. The map's values must themselves be serializable.
 */
public class SerializableMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> map;

	public Map<String, Object> getMap() {
		return map;
	}

	public void setMap(Map<String, Object> map) {
		this.map = map;
	}
}
