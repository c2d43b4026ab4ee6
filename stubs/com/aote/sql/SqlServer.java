/*
 * 替身：代替加载本插件的服务器的 SqlServer，在 H2 上执行项目自带的命名 SQL（src/main/resources/名称.sql）。
 */
package com.aote.sql;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SqlServer {
	private final Connection connection;

	public SqlServer(Connection connection) {
		this.connection = connection;
	}

	public JSONArray query(String name, JSONObject params) throws Exception {
		return query(name, params, 0);
	}

	/*
	 * 执行命名查询：:key 作为参数绑定，{key} 换成调用方给的文本（如 SQL 条件）；rows 为最多返回的行数，0 为全部
	 * */
	public JSONArray query(String name, JSONObject params, int rows) throws Exception {
		String text = new String(getClass().getResourceAsStream("/" + name + ".sql").readAllBytes(), StandardCharsets.UTF_8);
		List<Object> values = new ArrayList<>();
		Matcher matcher = Pattern.compile(":(\\w+)").matcher(text);
		while (matcher.find()) {
			values.add(params.get(matcher.group(1)));
		}
		text = matcher.replaceAll("?");
		for (String key : params.keySet()) {
			text = text.replace("{" + key + "}", params.get(key).toString());
		}
		JSONArray result = new JSONArray();
		try (PreparedStatement statement = connection.prepareStatement(text)) {
			for (int i = 0; i < values.size(); i++) {
				statement.setObject(i + 1, values.get(i));
			}
			statement.setMaxRows(rows);
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				JSONObject row = new JSONObject();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					row.put(resultSet.getMetaData().getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
				}
				result.put(row);
			}
		}
		return result;
	}
}
