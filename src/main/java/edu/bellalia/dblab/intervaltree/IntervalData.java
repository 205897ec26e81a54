/*
 * Tree payload that pairs an interval with a set of string keys and a settable missing count;
 * ordering and toString delegate to the interval.
 */
package edu.bellalia.dblab.intervaltree;

import java.util.HashSet;
import java.util.Set;

public class IntervalData implements Comparable<IntervalData>{

	private int missingCount = 0;
	private Interval1D interval;
	/**
	 * A HashSet, so adding the same key twice keeps only one copy.
	 */
	private Set<String> keys; 
	
	public Set<String> getKeys() {
		return keys;
	}

	/**
	 * The lower and upper bounds come straight from the interval's min and max fields.
	 */
	public int getLower() {
		return interval.min;
	}

	public int getUpper() {
		return interval.max;
	}


	public IntervalData(Interval1D i) {
		interval = i;
		this.keys = new HashSet<String> ();
	}

	
	public void setMissingCount(int c){
		missingCount = c;
	}
	
	public int getMissingCount(){
		return missingCount;
	}
	
	
	public Interval1D getInterval() {
		return interval;
	}

	public void setInterval(Interval1D interval) {
		this.interval = interval;
	}

	
	public void addKey(String k){
		keys.add(k);
	}
	
	
	@Override
	public String toString() {
		return this.interval.toString();
	}
	
	@Override
	public int compareTo(IntervalData o) {
		return this.interval.compareTo(o.interval);
	}
	
}
