/*
 * 替身：代替加载本插件的服务器的 LogicServer，在 H2 上执行项目自带的命名业务逻辑（src/main/resources/名称.logic，
 * 以分号分隔的 SQL 语句，:key 从参数绑定，:operInfo.f_operator 取嵌套对象中的值）。
 */
package com.aote.logic;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LogicServer {
	private final Connection connection;

	public LogicServer(Connection connection) {
		this.connection = connection;
	}

	public void run(String name, JSONObject params) throws Exception {
		String text = new String(getClass().getResourceAsStream("/" + name + ".logic").readAllBytes(), StandardCharsets.UTF_8);
		for (String sql : text.split(";")) {
			Matcher matcher = Pattern.compile(":([\\w.]+)").matcher(sql);
			List<Object> values = new ArrayList<>();
			while (matcher.find()) {
				values.add(params.query("/" + matcher.group(1).replace('.', '/')));
			}
			try (PreparedStatement statement = connection.prepareStatement(matcher.replaceAll("?"))) {
				for (int i = 0; i < values.size(); i++) {
					statement.setObject(i + 1, values.get(i));
				}
				statement.executeUpdate();
			}
		}
	}
}
