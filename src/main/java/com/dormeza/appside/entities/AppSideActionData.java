/*
 * Holds one action as a database row keyed by its action param, with the whole action kept as JSON
 * text; fromAction is the only place either field is set.
 */
package com.dormeza.appside.entities;

import com.github.telriro.leftdb.annotation.ColumnPrimaryKey;

public class AppSideActionData {

	@ColumnPrimaryKey
	private String param;

	private String data;

	public String getData() {
		return data;
	}

	public static AppSideActionData fromAction(String param, String json) {
		AppSideActionData data = new AppSideActionData();
		data.param = param;
		data.data = json;
		return data;
	}
}
