/*
 * Menu entry pairing an icon value with its label text, both fixed in the constructor.
 */
package com.minelor.model;

/**
 * 账户页菜单项
 */
public class MyItem {
	private int icon;
	private String text;

	public MyItem(int icon, String text) {
		this.icon = icon;
		this.text = text;
	}

	public int getIcon() {
		return icon;
	}

	public String getText() {
		return text;
	}
}
