/*
 * 示例：扮演加载本插件的服务器。参数：VERB（generate、audit 或 overdue） REQUEST.json
 */
package com.aote;

import com.aote.entity.EntityServer;
import com.aote.logic.LogicServer;
import com.aote.sql.SqlServer;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.h2.tools.RunScript;
import org.json.JSONObject;

import product.ExpenseAudit;
import product.GenerateCost;

public class Example {
	public static void main(String[] args) throws Exception {
		JSONObject data = new JSONObject(Files.readString(Paths.get(args[1])));
		try (Connection connection = DriverManager.getConnection("jdbc:h2:./heat", "sa", "")) {
			RunScript.execute(connection, new InputStreamReader(Example.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
			SqlServer sql = new SqlServer(connection);
			EntityServer entity = new EntityServer(connection);
			if ("generate".equals(args[0])) {
				new GenerateCost().generate(sql, entity, data);
			} else if ("audit".equals(args[0])) {
				new ExpenseAudit().audit(sql, entity, data);
			} else {
				System.out.println(new ExpenseAudit().batchHeatOverdue(data.getJSONArray("data"), data.getJSONObject("operInfo"), new LogicServer(connection)));
			}
			ResultSet resultSet = connection.createStatement().executeQuery("select * from t_handplan order by id");
			while (resultSet.next()) {
				JSONObject row = new JSONObject();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					row.put(resultSet.getMetaData().getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
				}
				System.out.println(row);
			}
		}
	}
}
