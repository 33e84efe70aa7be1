/*
 * Derives inspection results from measured-value rows. dealSampEntry groups the measures by sample
 * and sets each sample row's result. dealProjEntry groups them by inspection item and sets each
 * item's unqualified-sample count and result. Both rely on getResult, where any N fails and enough
 * Y values pass.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 由实测值分录（projuuid、exmapleid、measuredval_judge）刷新样本结果和检验项目结果
 */
public class InspectCkvalHelper {

    /**
     * 每个样本（exmapleid）一行样本结果 sampresult
     *
     * @param addSample 为样本结果分录中还没有的样本新增行
     * @param itemCount 检验项目数
     */
    public static void dealSampEntry(boolean addSample, DynamicObjectCollection measures, DynamicObjectCollection samples,
        int itemCount) {
        // LinkedHashMap keeps samples in the order they first appear in the measures, so any added
        // sample rows follow that order.
        Map<Long, List<DynamicObject>> sampleMeasures = measures.stream()
            .collect(Collectors.groupingBy(o -> o.getLong("exmapleid"), LinkedHashMap::new, Collectors.toList()));
        if (addSample) {
            for (Long sampleId : sampleMeasures.keySet()) {
                // Comparing the primitive long with the Long unboxes sampleId, so samples match by
                // value.
                if (samples.stream().noneMatch(o -> o.getLong("exmapleid") == sampleId)) {
                    samples.addNew().set("exmapleid", sampleId);
                }
            }
        }
        // Every sample row is recomputed. A row with no measures gets an empty result, since an
        // empty list can never reach itemCount.
        for (DynamicObject sample : samples) {
            sample.set("sampresult", getResult(
                sampleMeasures.getOrDefault(sample.getLong("exmapleid"), Collections.emptyList()), itemCount));
        }
    }

    /**
     * 每个检验项目（uquuid）的不合格样本数 unqualqty 和检验项目结果 projresult
     *
     * @param countUnqualified 刷新不合格样本数
     * @param sampleCount 样本数
     * @param setResult 刷新检验项目结果
     */
    public static void dealProjEntry(boolean countUnqualified, DynamicObjectCollection measures, int sampleCount,
        DynamicObjectCollection items, boolean setResult) {
        Map<String, List<DynamicObject>> itemMeasures =
            measures.stream().collect(Collectors.groupingBy(o -> o.getString("projuuid")));
        for (DynamicObject item : items) {
            List<DynamicObject> values = itemMeasures.getOrDefault(item.getString("uquuid"), Collections.emptyList());
            if (countUnqualified) {
                // Counts distinct samples with an N on this item, so two N values on the same
                // sample count once.
                item.set("unqualqty", values.stream().filter(o -> "N".equals(o.getString("measuredval_judge")))
                    .map(o -> o.getLong("exmapleid")).distinct().count());
            }
            if (setResult) {
                // Here expected is the sample count, so an item passes only with at least that
                // many Y values and no N.
                item.set("projresult", getResult(values, sampleCount));
            }
        }
    }

    /**
     * 有判定为 N 时为 N；判定为 Y 的数量达到 expected 时为 Y；否则为空
     */
    private static String getResult(List<DynamicObject> values, int expected) {
        if (values.stream().anyMatch(o -> "N".equals(o.getString("measuredval_judge")))) {
            return "N";
        }
        long qualified = values.stream().filter(o -> "Y".equals(o.getString("measuredval_judge"))).count();
        // Example: expected 3 with two Y and no N gives an empty result, meaning undecided. A
        // non-positive expected never yields Y.
        return expected > 0 && qualified >= expected ? "Y" : "";
    }
}
