/*
 * Keeps a list of recent search strings in the xUtils database, one row per distinct content,
 * capped by trimming after each insert.
 */
package com.minelor.db;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.minelor.application.LocalApplication;

public class SearchHistory {
	@Id
	private int Id;
	private String content;

	public SearchHistory(String content) {
		super();
		this.content = content;
	}

	public SearchHistory(int id, String content) {
		super();
		Id = id;
		this.content = content;
	}
	
	public SearchHistory(){
		
	}
	
	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * Deleting an existing equal entry before saving moves a repeated search to a new row instead
	 * of duplicating it. When the count then exceeds 10, one row is removed, whichever findFirst
	 * returns with no ordering. Starting from 10 rows, a new search ends at 10 again.
	 */
	public static void cacheHistory(String content){
		try {
			SearchHistory history = LocalApplication.getInstance().dbUtils.findFirst(Selector.from(SearchHistory.class).where("content", "=", content));
			if(history != null)
				LocalApplication.getInstance().dbUtils.delete(history);
			LocalApplication.getInstance().dbUtils.save(new SearchHistory(content));
			long count = LocalApplication.getInstance().dbUtils.count(SearchHistory.class);
			if(count > 10){
				LocalApplication.getInstance().dbUtils.delete(LocalApplication.getInstance().dbUtils.findFirst(SearchHistory.class));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public static void clearAll(){
		try {
			LocalApplication.getInstance().dbUtils.deleteAll(SearchHistory.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes only the first row with exactly this content; a missing entry is ignored.
	 */
	public static void deleteItem(String content){
		try {
			SearchHistory history = LocalApplication.getInstance().dbUtils.findFirst(Selector.from(SearchHistory.class).where("content", "=", content));
			if(history != null)
				LocalApplication.getInstance().dbUtils.delete(history);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
