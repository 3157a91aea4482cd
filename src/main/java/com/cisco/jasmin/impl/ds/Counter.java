/*
 * Integer counter whose increment, reset and read each synchronize on one private lock, so
 * concurrent updates are not lost.
 */
package com.cisco.jasmin.impl.ds;

/**
 * Generic thread-safe counter.
 * 
 */
public class Counter {
	
	private int counter=0;
	private Object _lock = new Object();

  Counter(){
  }
	
	public void increment(){
		synchronized(_lock){
			counter++;
		}
	}
	
	public void reset(){
		synchronized(_lock){
			counter =0;
		}
	}
	
	public int getCounter(){
		synchronized(_lock){
			return counter;
		}
	}
}
