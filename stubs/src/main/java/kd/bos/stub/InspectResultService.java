package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the InspectResultService of the quality apps, reached through DispatchServiceHelper: for each
 * send_data item (call_billid, call_entryid) it sums the stored inspection results of that source entry (store
 * entity qcbd_inspresult: srcbillid, srcentryid, qualifiedbaseqty, unqualifiedbaseqty, handmode).
 */
public class InspectResultService {

    public Map<String, Object> getInspectResult(Map<String, Object> param) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object sendObj : (List<?>) param.get("send_data")) {
            Map<?, ?> send = (Map<?, ?>) sendObj;
            BigDecimal qualified = BigDecimal.ZERO;
            Map<Long, BigDecimal> unqualified = new LinkedHashMap<>();
            for (DynamicObject result : EntityStore.load("qcbd_inspresult",
                new QFilter("srcbillid", "=", send.get("call_billid")).and("srcentryid", "=", send.get("call_entryid")).toArray())) {
                qualified = qualified.add(result.getBigDecimal("qualifiedbaseqty"));
                if (result.getBigDecimal("unqualifiedbaseqty").signum() != 0) {
                    unqualified.merge(result.getLong("handmode_id"), result.getBigDecimal("unqualifiedbaseqty"), BigDecimal::add);
                }
            }
            List<Map<String, Object>> unqualifiedInfo = new ArrayList<>();
            unqualified.forEach((handMode, qty) -> {
                Map<String, Object> info = new HashMap<>(2);
                info.put("handmodeid", handMode);
                info.put("unqualified_baseqty", qty);
                unqualifiedInfo.add(info);
            });
            Map<String, Object> answer = new HashMap<>(4);
            answer.put("call_entryid", send.get("call_entryid"));
            answer.put("qualified_baseqty", qualified);
            answer.put("unqualified_info", unqualifiedInfo);
            data.add(answer);
        }
        Map<String, Object> result = new HashMap<>(1);
        result.put("data", data);
        return result;
    }
}
