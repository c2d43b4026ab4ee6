/*
 * Runs GenerateCost and ExpenseAudit against an in-memory H2 database built from schema.sql, then
 * checks the t_handplan rows they leave behind. Each test opens a fresh connection in open() and
 * drops it in close(). Tests build requests through generate(), which adds fixed dates, operator
 * and filiale fields, and read results through records(), which gives one comma-joined string per
 * row in id order.
 */
package product;

import static org.junit.Assert.assertEquals;

import com.aote.entity.EntityServer;
import com.aote.logic.LogicServer;
import com.aote.sql.SqlServer;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.RunScript;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HeatFeeTest {
	/**
	 * A user row in relaxed JSON with unquoted keys and single quotes, which org.json accepts;
	 * tests derive variants with String.replace, for example swapping 正常 for 停用 or U1 for U2.
	 */
	static final String USER = "{f_userinfo_id:'U1',f_user_state:'正常',f_covered_area:100,f_price:0.5,f_reduction_rate:0.1,f_floor_height:4,f_charge_mode:'按天',f_charge_number:30}";
	Connection connection;
	SqlServer sql;
	EntityServer entity;

	@Before
	public void open() throws Exception {
		// An unnamed H2 in-memory URL gives a database private to this connection, so each test
		// starts from an empty schema.
		connection = DriverManager.getConnection("jdbc:h2:mem:");
		RunScript.execute(connection, new InputStreamReader(getClass().getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
		sql = new SqlServer(connection);
		entity = new EntityServer(connection);
	}

	@After
	public void close() throws Exception {
		connection.close();
	}

	void generate(String rows, String mode) throws Exception {
		// rows and mode are spliced in as raw text, so callers must pass a JSON array and a JSON
		// object literal.
		new GenerateCost().generate(sql, entity, new JSONObject("{row:" + rows + ",mode:" + mode
				+ ",params:{condition:\"f_filiale = '总公司'\"},startDate:'2026-11-15',endDate:'2026-12-15',f_operator:'王五',f_filiale:'总公司',f_outlets:'一厅',f_orgstr:'1',f_filialeids:'1'}"));
	}

	List<String> records(String columns) throws Exception {
		List<String> values = new ArrayList<>();
		// concat_ws skips null columns, so an unset column leaves no empty field, as with the lone
		// 否 in the overdue test; ordering by id keeps insertion order.
		ResultSet resultSet = connection.createStatement().executeQuery("select concat_ws(',', " + columns + ") from t_handplan order by id");
		while (resultSet.next()) {
			values.add(resultSet.getString(1));
		}
		return values;
	}

	@Test
	public void generateRowsTakesEachRule() throws Exception {
		// 减免率、层高超 3、计费方式取自用户
		generate("[" + USER + "]", "{}");
		// 停用用户乘比例，计费方式和天数取自参数
		generate("[{f_userinfo_id:'U2',f_user_state:'停用',f_covered_area:50,f_price:2,f_reduction_rate:0,f_charge_mode:'按月',f_charge_number:99}]",
				"{f_charge_mode:'按天',f_charge_number:10,f_user_cost_ration:'0.3'}");
		// The reduction 165.00 is 10% of 1650.00, and 1485.00 = 1650.00 − 165.00; the second row
		// shows the parameter mode and days replacing the user's 按月 and 99, and 300.00 matches 50
		// × 2 × 10 × 0.3.
		assertEquals(Arrays.asList("1650.00,1485.00,165.00,按天,30,待审核,否,2026-11-15到2026-12-15",
				"300.00,300.00,0.00,按天,10,待审核,否,2026-11-15到2026-12-15"),
				records("f_amount, f_oughtfee, f_reduce_fee, f_charge_mode, f_charge_number, f_hand_state, f_whether_pay, f_mark"));
	}

	@Test
	public void generateBatchBillsOnlyUsersOfTheCondition() throws Exception {
		connection.createStatement().execute("insert into t_userinfo values ('U1', '张三', '正常', 100, 0.5, 0.1, 4, '按天', 30, '总公司'),"
				+ " ('U2', '李四', '正常', 60, 0.5, 0, 3, '按天', 30, '分公司'), ('U3', '王二', '停用', 80, 0.5, 0, null, '按天', 30, '总公司')");
		generate("[]", "{}");
		// With an empty row array the users come from t_userinfo through the filiale condition, so
		// U2 of 分公司 is left out.
		assertEquals(Arrays.asList("U1,张三,1650.00", "U3,王二,1200.00"), records("f_userinfo_id, f_user_name, f_amount"));
	}

	@Test
	public void stoppedUserWithRatioThatIsNoNumberFails() throws Exception {
		try {
			generate("[" + USER.replace("正常", "停用") + "]", "{f_user_cost_ration:'0,3'}");
			// AssertionError is an Error, not an Exception, so the catch below does not swallow it
			// and the test fails if generate returns normally.
			throw new AssertionError();
		} catch (Exception e) {
			assertEquals("报停用户费用比率参数异常！", e.getMessage());
		}
	}

	@Test
	public void auditByIdChangesThatRecordAlone() throws Exception {
		generate("[" + USER + "," + USER + "]", "{}");
		new ExpenseAudit().audit(sql, entity, new JSONObject("{row:[{id:1}],f_operator:'李四',hand_state:'已审核'}"));
		// Only record 1 gets the new state and an audit date; f_operator still holds the
		// generating operator 王五 rather than the auditor 李四.
		assertEquals(Arrays.asList("已审核,TRUE,1650.00,王五", "待审核,FALSE,1650.00,王五"),
				records("f_hand_state, f_audit_date is not null, f_amount, f_operator"));
	}

	@Test
	public void auditBatchChangesRecordsOfTheCondition() throws Exception {
		generate("[" + USER + "," + USER.replace("U1", "U2") + "," + USER + "]", "{}");
		new ExpenseAudit().audit(sql, entity, new JSONObject("{row:[],condition:\"f_userinfo_id = 'U1'\",f_operator:'李四',hand_state:'已审核'}"));
		// With an empty row array the condition selects the records; records 1 and 3 belong to U1.
		assertEquals(Arrays.asList("已审核,TRUE", "待审核,FALSE", "已审核,TRUE"), records("f_hand_state, f_audit_date is not null"));
	}

	@Test
	public void overdueChargesTheRecordsHandedIn() throws Exception {
		generate("[" + USER + "," + USER + "," + USER + "]", "{}");
		int charged = new ExpenseAudit().batchHeatOverdue(new JSONArray("[{id:1},{id:3}]"), new JSONObject("{f_operator:'赵六'}"), new LogicServer(connection));
		assertEquals(2, charged);
		// Only the two records passed in are marked paid, with the charge person taken from the
		// operInfo object; the returned count matches them.
		assertEquals(Arrays.asList("是,赵六", "否", "是,赵六"), records("f_whether_pay, f_charge_person"));
	}
}
