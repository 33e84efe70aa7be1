/*
 * Tests the hand-mode upgrade. It adds missing mode bill types to the non-preset qcbd_badhandmode
 * records and writes handmode_updata to t_qcbd_repairstatus, with 1 on success and 2 on failure.
 * Each test seeds data, runs beforeExecuteSqlWithResult and reads the stored records and status
 * rows back.
 */
package kd.qmc.qcbd.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.DataDirTest;

class HandModeServiceImplTest extends DataDirTest {

    @BeforeEach
    void existingCustomer() throws Exception {
        store("bos_entityobject", "[{\"number\":\"qcbd_badhandmode\"}]");
        sql("qmc", "INSERT INTO t_qcbd_inspectpro (fid) VALUES (1)");
    }

    @Test
    void addsEachMappedBillTypeOnce() throws Exception {
        // Record 1 is not preset and lists three bill types, one of them as a nested id. Record 2
        // is preset and gives its bill type as a bare number.
        store("qcbd_badhandmode", "[{\"id\":1,\"status\":\"C\",\"enable\":\"1\",\"ispreset\":\"0\",\"entryentity\":["
            + "{\"seq\":1,\"billform\":{\"id\":\"qcpp_manubaddeal\"},\"modebilltype\":{\"id\":980217244858723328},\"isshow\":true},"
            + "{\"seq\":2,\"modebilltype\":{\"id\":1570897606375113728}},{\"seq\":3,\"modebilltype\":{\"id\":1}}]},"
            + "{\"id\":2,\"status\":\"C\",\"enable\":\"1\",\"ispreset\":true,\"entryentity\":[{\"modebilltype\":954855398727483392}]}]");
        // Two runs check that the second one adds nothing, so five entries and one status row must
        // remain.
        for (int run = 0; run < 2; run++) {
            new HandModeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        }
        JSONArray entries = stored("qcbd_badhandmode").getJSONObject(0).getJSONArray("entryentity");
        // Stripping non-digits from the modebilltype text reads nested and bare ids alike. The
        // TreeSet sorts the ids and drops repeats, so the size check below is what proves there
        // are no duplicates.
        assertEquals("[1, 980217244858723328, 1570897606375113728, 1570902839465608192, 1570904348945285120]",
            new TreeSet<>(entries.stream().map(o -> Long.valueOf(((JSONObject) o).getString("modebilltype").replaceAll("\\D", "")))
                .collect(Collectors.toList())).toString());
        assertEquals(5, entries.size());
        // The last added row is expected to hold the same billform and isshow as the first row,
        // with seq 5 after the four rows before it.
        assertEquals("qcpp_manubaddeal", entries.getJSONObject(4).getJSONObject("billform").get("id"));
        assertEquals(true, entries.getJSONObject(4).get("isshow"));
        assertEquals(5, entries.getJSONObject(4).getIntValue("seq"));
        // The preset record keeps its single entry.
        assertEquals(1, stored("qcbd_badhandmode").getJSONObject(1).getJSONArray("entryentity").size());
        assertEquals(Collections.singletonList("handmode_updata|1"), rows("qmc", "select * from t_qcbd_repairstatus"));
    }

    @Test
    void failureWritesStatus2() throws Exception {
        store("qcbd_badhandmode", "[{\"id\":1,\"status\":\"C\",\"enable\":\"1\",\"ispreset\":\"0\","
            + "\"entryentity\":[{\"modebilltype\":{\"id\":\"not a number\"}}]}]");
        new HandModeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        assertEquals(Collections.singletonList("handmode_updata|2"), rows("qmc", "select * from t_qcbd_repairstatus"));
    }
}
