/*
 * A plain holder for one video item: its name, its note, a duration string and a map from
 * resolution key to an integer value; enabled starts as true.
 */
package com.bradedex.xz_cidao.module;

import java.util.Map;

public class LessonItem {
	public String duration;
	public String name;
	public String note;
	public Map<String, Integer> resolutionMap;
	public boolean enabled = true;
	
	public LessonItem() {		
	}

	public LessonItem(String duration, String name, String note,
			Map<String, Integer> resolutionMap) {
		super();
		this.duration = duration;
		this.name = name;
		this.note = note;
		this.resolutionMap = resolutionMap;
	}
	
}
