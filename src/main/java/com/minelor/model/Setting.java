/*
 * Key/value record for xUtils database storage, with the @Id-annotated id as its primary key and
 * key and value held as plain strings.
 */
package com.minelor.model;

import com.lidroid.xutils.db.annotation.Id;

/**
 * 本地缓存的键值（如首页数据）
 */
public class Setting {
	@Id
	private int id;
	private String key;
	private String value;

	public Setting() {

	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
