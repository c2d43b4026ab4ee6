/*
 * Computes heating charges and saves them as pending-audit records in t_handplan. generate takes
 * user rows from the caller or, when there are none, from heat_getUserInfo_sql. It prices each row
 * with singleGenerate, then adds the period, operator, organisation and status fields before
 * partialSave. singleGenerate multiplies area × price × charge count, scales the result for
 * stopped users and floor height, and splits it into payable and reduced parts using the reduction
 * rate. Rows are changed in place and returned.
 */
package product;

import com.aote.entity.EntityServer;
import com.aote.sql.SqlServer;

import java.math.BigDecimal;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 费用生成(加面积计费，加计费天数，加住户状态)
 *
 * 总金额 = 面积 * 单价 * 计费天数
 *     住户状态为停用的：总金额 = 面积 * 单价 * 计费天数 * 报停用户费用比例（默认为1）
 */
public class GenerateCost
{
    static Logger log = Logger.getLogger(GenerateCost.class);
    public void generate(SqlServer sql, EntityServer entity, JSONObject data) throws Exception
    {
        log.debug("开始生成费用");
        //从前台获取参数
        JSONArray rowsdata = data.getJSONArray("row");
        // mode must be present, though it can be empty; an empty mode makes singleGenerate read
        // the charge mode and count from each row.
        JSONObject mode = data.getJSONObject("mode");
        String startDate = data.getString("startDate");
        String endDate = data.getString("endDate");

        // The operator and organisation values are read once and copied onto every generated
        // record.
        String f_operator = data.getString("f_operator");
        String f_filiale = data.getString("f_filiale");
        String f_outlets = data.getString("f_outlets");
        String f_orgstr = data.getString("f_orgstr");
        String f_filialeids = data.getString("f_filialeids");
        // An empty "row" array switches to generating from the query, using the caller's "params"
        // object.
        if (rowsdata.length() > 0) {
            //单条生成
            for (Object row : rowsdata) {
                JSONObject oldjson = (JSONObject) row;
                JSONObject json = singleGenerate(oldjson, mode);
                // These puts come after singleGenerate, so they overwrite any same-named fields
                // from the user row.
                json.put("f_input_date", startDate);
                json.put("f_end_date", endDate);
                json.put("f_input_person", f_operator);
                json.put("f_whether_pay", "否");//没交费的状态
                json.put("f_meter_state", "已抄表");
                json.put("f_hand_state", "待审核");
                //operator 操作人
                json.put("f_operator", f_operator);
                //操作人的所属机构
                json.put("f_filiale", f_filiale);
                json.put("f_outlets", f_outlets);
                json.put("f_orgstr", f_orgstr);
                json.put("f_filialeids", f_filialeids);
                // The period is stored as start + "到" + end.
                json.put("f_mark", startDate + "到" + endDate);
                //执行保存
                entity.partialSave("t_handplan", json);
            }
        }
        //数据库批量生成
        else{
            log.debug("进入批量生成费用");
            JSONArray query = sql.query("heat_getUserInfo_sql", data.getJSONObject("params"),0);
            //就是循环调用单条生成的这个方法，用row把单条生成需要的用户代码传过来
            for (Object row : query) {
                JSONObject oldjson = (JSONObject) row;
                JSONObject json = singleGenerate(oldjson, mode);
                json.put("f_input_date", startDate);
                json.put("f_end_date", endDate);
                json.put("f_input_person", f_operator);
                json.put("f_whether_pay", "否");//没交费的状态
                json.put("f_meter_state", "已抄表");
                json.put("f_hand_state", "待审核");
                //operator 操作人
                json.put("f_operator", f_operator);
                //操作人的所属机构
                json.put("f_filiale", f_filiale);
                json.put("f_outlets", f_outlets);
                json.put("f_orgstr", f_orgstr);
                json.put("f_filialeids", f_filialeids);
                json.put("f_mark", startDate+ "到" + endDate);
                //执行保存
                entity.partialSave("t_handplan", json);
            }
        }
    }

    /**
     * @Description: 产生单条费用
     * @param row 用户数据
     * @param mode 计费方式参数
     * @return 计算后的费用数据
     */
    public static JSONObject singleGenerate(JSONObject row,JSONObject mode)throws Exception{
        //获取计费方式和计费天数，参数中未指定时取用户数据中的
        int f_charge_number;
        String f_charge_mode;
        // getString throws if the row has no f_user_state.
        String f_user_state = row.getString("f_user_state");

        // If mode has f_charge_mode, both values come from mode, so mode must then also hold
        // f_charge_number or getInt throws.
        if(mode.has("f_charge_mode")){
            f_charge_mode = mode.getString("f_charge_mode");
            f_charge_number= mode.getInt("f_charge_number");
        }else {
            f_charge_mode= row.getString("f_charge_mode");
            f_charge_number= row.getInt("f_charge_number");
        }

        log.debug("计费方式:"+f_charge_mode);
        log.debug("计费天数:"+f_charge_number);

        log.debug("用户状态："+f_user_state);

        //总金额 = 面积 * 单价 * 计费天数
        BigDecimal covered_area = new BigDecimal(String.valueOf(row.get("f_covered_area")));

        //应交比例（1-减免率）
        BigDecimal ought_rate = new BigDecimal(1).subtract(new BigDecimal(String.valueOf(row.get("f_reduction_rate"))));
        //层高
        BigDecimal f_floor_height = new BigDecimal(0);
        if(row.has("f_floor_height")){
            f_floor_height = new BigDecimal(String.valueOf(row.get("f_floor_height")));
        }
        // String.valueOf accepts both numbers and numeric strings; a JSON null becomes "null", and
        // BigDecimal then throws NumberFormatException.
        BigDecimal price = new BigDecimal(String.valueOf(row.get("f_price")));
        BigDecimal amount ;
        // Example: area 100, price 0.5 and 30 days give 1500.00; a stopped user with ratio 0.3
        // gives 450.00.
        if(!"停用".equals(f_user_state)) {
            amount = covered_area.multiply(price).multiply(new BigDecimal(String.valueOf(f_charge_number))).setScale(2, BigDecimal.ROUND_HALF_UP);
        }else {
            //住户状态是停用的，乘以报停用户费用比例 格式参考："f_user_cost_ration": "0.3",
            String f_user_cost_ration = mode.optString("f_user_cost_ration", "1");
            // Non-numeric ratios are rejected here with a readable error instead of a
            // NumberFormatException.
            if(!isNumber(f_user_cost_ration)){
                throw new Exception("报停用户费用比率参数异常！");
            }
            amount = covered_area.multiply(price).multiply(new BigDecimal(String.valueOf(f_charge_number))).multiply(new BigDecimal(f_user_cost_ration)).setScale(2, BigDecimal.ROUND_HALF_UP);

        }
        //层高在3以上，另增加（层高-3）*10% 的费用  |层高-3|*0.1

        BigDecimal standard_height = new BigDecimal(3);
        BigDecimal rate = new BigDecimal("0.1");
        // The height defaults to 0 when absent, so rows without it get no surcharge. Example:
        // height 3.5 gives 0.5 × 0.1 = 0.05, and 1500.00 becomes 1575.00.
        if(f_floor_height.compareTo(standard_height) > 0){
            BigDecimal overheight = f_floor_height.subtract(standard_height);
            amount = amount.add(amount.multiply(overheight.multiply(rate))).setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        // Example: reduction rate 0.2 makes ought_rate 0.8, so 1575.00 splits into 1260.00 payable
        // and 315.00 reduced.
        BigDecimal ought_fee = amount.multiply(ought_rate).setScale(2, BigDecimal.ROUND_HALF_UP);
        // Both values already have two decimals, so the difference needs no rounding and ought_fee
        // + reduce_fee equals amount exactly.
        BigDecimal reduce_fee = amount.subtract(ought_fee);

        log.debug("总金额:"+amount);
        log.debug("应交金额:"+ought_fee);
        log.debug("减免金额:"+reduce_fee);
        row.put("f_amount", amount);
        row.put("f_oughtfee", ought_fee);
        row.put("f_reduce_fee", reduce_fee);
        // The values actually used, including overrides from mode, are stored on the record.
        row.put("f_charge_mode", f_charge_mode);
        row.put("f_charge_number",f_charge_number);
        row.put("f_price",price);
        return row;
    }

    private static boolean isNumber(String number){
        // Accepts an optional minus sign or a digit, then digits and an optional fraction: "0.3"
        // and "1" pass, while ".5", "1." and "1e3" fail.
        return number.matches("(^[\\-0-9][0-9]*(\\.[0-9]+)?)$");
    }

}
