/*
 * Tests the routing sync service. Source routings live in pdm_route, and their copies live in
 * qcbd_qmcroute. Setup stores two routings: the first has status C and two process entries (801
 * and 802), and the second has status A and one entry. The tests check that a copy is made only
 * once and keeps links to the source entries. They also check that copies of origin A are linked
 * and refreshed while other origins are left alone, and that a request without routerIds is
 * refused.
 */
package kd.qmc.qcbd.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.DataDirTest;

class ManufactureRouteSyncServiceImplTest extends DataDirTest {

    /**
     * Ids are strings in the request but numbers in the stored routings; both name the two seeded
     * routings.
     */
    private static final String REQUEST = "{\"routerIds\":[\"1394797234461684736\",\"1394797234461684737\"]}";

    @BeforeEach
    void routings() throws Exception {
        store("pdm_route", "[{\"id\":1394797234461684736,\"status\":\"C\",\"name\":\"R1\",\"processentry\":["
            + "{\"id\":801,\"parent\":\"P1\",\"operationno\":\"OP10\",\"operation\":\"Turning\",\"checktype\":\"1013\"},"
            + "{\"id\":802,\"parent\":\"P1\",\"operationno\":\"OP20\",\"operation\":\"Grinding\",\"checktype\":\"1013\"}]},"
            + "{\"id\":1394797234461684737,\"status\":\"A\",\"processentry\":[{\"id\":901,\"checktype\":\"1013\"}]}]");
    }

    @Test
    void copiesAuditedRoutingsOnceWithLinkedEntries() throws Exception {
        // The second call must also succeed and must not add a second copy.
        for (int run = 0; run < 2; run++) {
            assertEquals("0", new ManufactureRouteSyncServiceImpl().alterProcessEntry(REQUEST).getString("retCode"));
        }
        JSONArray routes = stored("qcbd_qmcroute");
        // Only the status C routing is copied; the status A routing is skipped.
        assertEquals(1, routes.size());
        assertEquals("A", routes.getJSONObject(0).getString("origin"));
        assertEquals("R1", routes.getJSONObject(0).getString("name"));
        // Each copied entry keeps its source entry id in route_procentryid, in source order.
        assertEquals("[801, 802]", links(routes.getJSONObject(0)).toString());
    }

    @Test
    void mergesEntriesIntoRoutesOfOriginA() throws Exception {
        // Entry 1 already links to 801. Entry 2 is unlinked, and its parent and operation number
        // differ in case from source entry 802. The second route has origin B.
        store("qcbd_qmcroute", "[{\"id\":1394797234461684736,\"origin\":\"A\",\"processentry\":["
            + "{\"id\":1,\"parent\":\"P1\",\"operationno\":\"OP10\",\"operation\":\"old\",\"route_procentryid\":801},"
            + "{\"id\":2,\"parent\":\"p1\",\"operationno\":\"op20\",\"route_procentryid\":0}]},"
            + "{\"id\":1394797234461684737,\"origin\":\"B\",\"processentry\":[{\"id\":3,\"route_procentryid\":0}]}]");
        new ManufactureRouteSyncServiceImpl().alterProcessEntry(REQUEST);
        JSONArray routes = stored("qcbd_qmcroute");
        JSONArray entries = routes.getJSONObject(0).getJSONArray("processentry");
        // Entry 2 gets linked to 802, so the expected match on parent and operation number ignores
        // case.
        assertEquals("[801, 802]", links(routes.getJSONObject(0)).toString());
        // Ids stay 1 and 2, so existing entries are updated in place rather than replaced or
        // duplicated.
        assertEquals("[1, 2]", entries.stream().map(o -> ((JSONObject) o).get("id")).collect(Collectors.toList()).toString());
        // The linked entry takes its operation from source entry 801, overwriting "old".
        assertEquals("Turning", entries.getJSONObject(0).getString("operation"));
        // The origin B route keeps its unlinked entry even though its id was in the request.
        assertEquals("[0]", links(routes.getJSONObject(1)).toString());
    }

    @Test
    void requestWithoutRouterIdsFails() {
        JSONObject result = new ManufactureRouteSyncServiceImpl().alterProcessEntry("{}");
        assertEquals("-1", result.getString("retCode"));
        // The message names routParamArray, not the routerIds key that was missing.
        assertTrue(result.getString("retMsg").contains("routParamArray"));
    }

    private static List<Object> links(JSONObject route) {
        // Collects each entry's link in entry order; an entry without a link shows as null.
        return route.getJSONArray("processentry").stream().map(o -> ((JSONObject) o).get("route_procentryid"))
            .collect(Collectors.toList());
    }
}
