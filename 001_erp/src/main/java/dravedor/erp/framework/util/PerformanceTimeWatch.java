/*
 * Measures elapsed wall-clock time per named stage and prints the totals. The data lives in a map
 * kept through ThreadLocalManager, keyed by stage, and a blank or null stage name falls back to
 * "default". start records a start time and stop adds the time since then to the stage's running
 * duration, so several start/stop pairs on one stage add up. print lists every stage with its
 * accumulated duration.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ThreadLocalManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * 性能时间监视器
 *
 */
public class PerformanceTimeWatch {

    /**
     * 启动一个性能监视
     * 
     * @param stage
     */
    public static void start(String stage) {
        // 获取当前监视器监视的所有阶段
        Map<String, Map<String, Long>> performanceDataMap = getPerformanceDataMap();
        // 获取当前阶段的监视数据
        Map<String, Long> stageDataMap = performanceDataMap.get(StringUtils.isBlank(stage) ? "default" : stage);
        // 如果没有监视到当前阶段
        if (stageDataMap == null) {
            // 初始化当前阶段的监视数据容器
            stageDataMap = new HashMap<>();
            // 将当前阶段容器放入
            performanceDataMap.put(StringUtils.isBlank(stage) ? "default" : stage, stageDataMap);
        }
        // 启动监视，记录当前监视阶段启动时间
        stageDataMap.put("start", System.currentTimeMillis());
    }

    /**
     * 停止一个性能监视
     * 
     * @param stage
     */
    public static void stop(String stage) {
        // For example, start at 1000 ms and stop at 1250 ms give a duration of 250. A second pair
        // from 2000 to 2100 raises it to 350. A stop with no matching start leaves the duration
        // unchanged.
        Map<String, Long> stageDataMap = getPerformanceDataMap().get(StringUtils.isBlank(stage) ? "default" : stage);
        if (stageDataMap != null) {
            Long startTimeMills = stageDataMap.get("start");
            if (startTimeMills != null) {
                Long totalTimeMills = stageDataMap.get("duration");
                if (totalTimeMills == null) {
                    totalTimeMills = System.currentTimeMillis() - startTimeMills;
                }
                else {
                    totalTimeMills = totalTimeMills + (System.currentTimeMillis() - startTimeMills);
                }
                stageDataMap.put("duration", totalTimeMills);
            }
            // Removing the start time means a second stop without a new start adds nothing.
            stageDataMap.remove("start");
        }
    }

    /**
     * 清除一个监视阶段
     * 
     * @param stage
     */
    public static void clear(String stage) {
        Map<String, Map<String, Long>> performanceDataMap = getPerformanceDataMap();
        performanceDataMap.remove(StringUtils.isBlank(stage) ? "default" : stage);
    }

    /**
     * 清除所有监视阶段
     */
    public static void clearAll() {
        getPerformanceDataMap().clear();
    }

    /**
     * 获取当前阶段的总计时
     * 
     * @param stage
     * @return
     */
    public static Long totalTimeMills(String stage) {
        Map<String, Long> stageDataMap = getPerformanceDataMap().get(StringUtils.isBlank(stage) ? "default" : stage);
        if (stageDataMap != null) {
            // Returns null when the stage was never started or never stopped.
            return stageDataMap.get("duration");
        }
        return null;
    }

    /**
     * 输出统计的结果
     */
    public static void print() {
        Map<String, Map<String, Long>> performanceDataMap = getPerformanceDataMap();
        // Finds the longest stage name, used to align the duration column. get() is only reached
        // inside the loop, so an empty map prints just the heading.
        Optional<Integer> stageKeyMaxLength = performanceDataMap.keySet().stream().map(String::length).max(Integer::compare);

        StringBuffer buffer = new StringBuffer("Performance Time" + System.lineSeparator());
        performanceDataMap.entrySet().forEach(entry -> {
            buffer.append(entry.getKey()).append("    ");
            // Pads each name to the longest name's length plus four spaces; for example, names
            // "db" and "render" give "db" followed by eight spaces. A stage that was started but
            // never stopped prints "null ms".
            for (int i = 0; i < stageKeyMaxLength.get() - (entry.getKey().length()); i++) {
                buffer.append(" ");
            }
            buffer.append(String.format("%s ms", entry.getValue().get("duration"))).append(System.lineSeparator());
        });
        System.out.println(buffer.toString().trim());
    }

    /**
     * 获取当前线程的所有监视器数据，按照阶段分组
     * 
     * @return
     */
    private static Map<String, Map<String, Long>> getPerformanceDataMap() {
        // Created on first use and stored through ThreadLocalManager under the class name, so
        // later calls find the same map. LinkedHashMap keeps stages in the order they were first
        // started, and print follows that order.
        Map<String, Map<String, Long>> performanceDataMap = (Map<String, Map<String, Long>>) ThreadLocalManager.getProperty(PerformanceTimeWatch.class.getName());
        if (performanceDataMap == null) {
            performanceDataMap = new LinkedHashMap<>();
            ThreadLocalManager.setProperty(PerformanceTimeWatch.class.getName(), performanceDataMap);
        }
        return performanceDataMap;
    }
}
