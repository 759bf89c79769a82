/*
 * Plain mutable data holder whose public fields are set and read directly, with no accessors or
 * validation.
 */
package com.velbetix.demo.image;

public class MyBean {

	public int id;
	public String avator;
	public String name;
	public String content;
	public String time;
	/**
	 * Defaults to null until assigned, so callers should check before reading its length or
	 * elements.
	 */
	public String[] urls;
}
