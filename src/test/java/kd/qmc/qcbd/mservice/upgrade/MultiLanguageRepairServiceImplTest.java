/*
 * Tests that the multi-language repair requests the name field of fifteen qcbd entities in a fixed
 * order. The requests are read from what the service writes to standard error.
 */
package kd.qmc.qcbd.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MultiLanguageRepairServiceImplTest {

    @Test
    void asksForTheNameOfFifteenEntitiesInOrder() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // System.err is swapped for an autoflushing stream into the buffer and restored in
        // finally, so a failing run cannot leave later tests writing into it.
        System.setErr(new PrintStream(log, true));
        try {
            new MultiLanguageRepairServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "qmc", "qcbd.sql");
        } finally {
            System.setErr(err);
        }
        List<String> repaired = new ArrayList<>();
        // Each request is logged as repairData, the entity key and [name]. The group keeps the
        // keys in the order they were logged.
        Matcher request = Pattern.compile("repairData (\\w+) \\[name]").matcher(log.toString());
        while (request.find()) {
            repaired.add(request.group(1));
        }
        assertEquals(Arrays.asList("qcbd_authorize_object", "qcbd_improveway", "qcbd_inspectconclusion", "qcbd_inspectionitems",
            "qcbd_inspectionitemsgrp", "qcbd_inspectpro", "qcbd_invimpschem", "qcbd_qcteammanage", "qcbd_sampplangroup",
            "qcbd_sampscheme", "qcbd_seriouslevel", "qcbd_serious_evascheme", "qcbd_suspicious", "qcbd_sysconfig",
            "qcbd_transactype"), repaired);
    }
}
