/*
 * 替身：代替加载本插件的服务器的 EntityServer，在 H2 上保存实体。
 */
package com.aote.entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EntityServer {
	private final Connection connection;

	public EntityServer(Connection connection) {
		this.connection = connection;
	}

	/*
	 * 部分保存：没有 id 的插入一条记录，有 id 的只更新给出的字段
	 * */
	public void partialSave(String table, JSONObject row) throws Exception {
		List<String> columns = new ArrayList<>(row.keySet());
		columns.remove("id");
		String sql;
		if (row.has("id")) {
			columns.add("id");
			sql = "update " + table + " set " + String.join(" = ?, ", columns.subList(0, columns.size() - 1))
					+ " = ? where id = ?";
		} else {
			sql = "insert into " + table + " (" + String.join(", ", columns) + ") values ("
					+ "?, ".repeat(columns.size() - 1) + "?)";
		}
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < columns.size(); i++) {
				statement.setObject(i + 1, row.get(columns.get(i)));
			}
			statement.executeUpdate();
		}
	}
}
