/*
 * Sets the audit state and audit date on heating charge records in t_handplan. The records come
 * either from the caller's rows or from the heat_expenseAudit_sql query run with a condition the
 * caller supplies. A second method passes each caller row, with operator info added, to the
 * heat_heatCharge_logic logic and returns the row count.
 */
package product;

import com.af.plugins.DateTools;
import com.aote.entity.EntityServer;
import com.aote.logic.LogicServer;
import com.aote.sql.SqlServer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExpenseAudit {
	static Logger log = Logger.getLogger(ExpenseAudit.class);

	/*
	 * 费用审核
	 * */
	public void audit(SqlServer sql, EntityServer entity, JSONObject data) throws Exception {
		//将f_hand_state改为输入的hand_state
		log.debug("开始审核");
		//判断是否单条审核
		JSONArray rowsdata = data.getJSONArray("row");
		//操作人
		String f_operator = data.getString("f_operator");
		//审核后费用状态
		String f_hand_state = data.getString("hand_state");
		// The date is read once, so every row audited in one call gets the same f_audit_date.
		String nowDate = DateTools.getNow2();
		// An empty "row" array switches to query mode; if the key is missing, getJSONArray throws
		// instead.
		if (rowsdata.length() > 0) {
			// 单条审核
			for (Object row : rowsdata) {
				JSONObject json = (JSONObject) row;
				// The caller's row object is changed in place, so the caller also sees these
				// fields.
				json.put("f_hand_state", f_hand_state);
				json.put("f_audit_date", nowDate);
				entity.partialSave("t_handplan", json);
			}
		} else {
			// 批量审核
			log.debug("进入批量审核");
			//从前台获取sql筛选条件
			JSONArray query = sql.query("heat_expenseAudit_sql", new JSONObject().put("condition",
					data.getString("condition")));

			// Query rows get the same state and date as rows in single mode.
			for (Object row : query) {
				JSONObject json = (JSONObject) row;
				json.put("f_hand_state", f_hand_state);
				json.put("f_audit_date", nowDate);
				// 保存
				entity.partialSave("t_handplan", json);
			}
		}
	}

    public int batchHeatOverdue(JSONArray data, JSONObject operInfo, LogicServer logic) throws Exception {
        for (Object row : data) {
            JSONObject json = (JSONObject) row;
            // One operInfo object is shared by every row, and the caller's rows are changed.
            json.put("operInfo", operInfo);
            logic.run("heat_heatCharge_logic", json);
        }
        // This is the input size, not a success count; if a run throws first, the earlier rows
        // have already been processed.
        return data.length();
    }
}
