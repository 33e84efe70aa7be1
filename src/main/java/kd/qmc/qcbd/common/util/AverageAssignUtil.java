/*
 * Splits a list into sublists, either as evenly as possible under a maximum size or in fixed-size
 * chunks.
 */
package kd.qmc.qcbd.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

/**
 * 集合拆分工具
 */
public class AverageAssignUtil {

    /**
     * 平均拆分：组数为 ceil(size / maxSize)，各组数量相差不超过 1
     */
    public static <T> List<List<T>> getAssignListByMaxSize(List<T> list, int maxSize) {
        int groups = (list.size() + maxSize - 1) / maxSize;
        List<List<T>> result = new ArrayList<>(groups);
        for (int i = 0, from = 0; i < groups; i++) {
            // The first size % groups groups take one extra element. Example: 10 items with
            // maxSize 4 give 3 groups of 4, 3 and 3.
            int size = list.size() / groups + (i < list.size() % groups ? 1 : 0);
            result.add(new ArrayList<>(list.subList(from, from + size)));
            from += size;
        }
        return result;
    }

    /**
     * 按固定数量依次拆分，最后一组可不足 shardSize
     */
    public static <T> List<List<T>> getAssignShardList(List<T> list, int shardSize) {
        return ListUtils.partition(list, shardSize);
    }
}
