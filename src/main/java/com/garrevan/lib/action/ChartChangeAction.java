/*
 * Extends the change action for chart views. The inherited change runs first, and only if it
 * succeeds is the target treated as a ChartView. The chart then receives its update state, y-axis
 * maximum, x labels, new line or bar data, a new request url and a reset.
 */
package com.garrevan.lib.action;

import android.content.Context;

import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.widget.ChartView;

/**
 * 图表改变动作
 */
public class ChartChangeAction extends ChangeAction {

    /**
     * 数据
     */
    private String values;

    /**
     * Y轴刻度最大值
     */
    private String yAxisMax;

    /**
     * X轴下面坐标轴文字
     */
    private String xTextLabels;

    /**
     * 是否处于更新状态
     */
    private String updating = "false";

    /**
     * 是否重置图表
     */
    private String reset = "false";

    private String url;
    private String xValues;
    private String yValues;

    @Override
    public boolean perform(XmlContainer xmlContainer, Context context, Object... objs) {
        // When the base change fails, true is returned without touching the chart.
        if (!super.perform(xmlContainer, context, objs)) {
            return true;
        }

        // The target is cast to ChartView; a chart whose renderer does not exist yet makes the
        // action fail.
        ChartView chartView = (ChartView) targetView;
        // 图表未初始化
        if (chartView.getmRenderer() == null) {
            return false;
        }

        if (updating != null) {
            // 统计更新状态
            boolean updateFlag = Boolean.parseBoolean(updating);
            chartView.setUpdating(updateFlag);
        }

        if (yAxisMax != null) {
            String maxValue = getRealValue(xmlContainer, yAxisMax, decimal, round, objs);
            double max = Double.parseDouble(maxValue);

            // While updating, the y maximum only grows: with a current maximum of 80, 60 is
            // ignored and 120 is applied; otherwise the new value replaces it.
            boolean updateFlag = Boolean.parseBoolean(updating);
            if (updateFlag) {
                if (max > chartView.getYAxisMax()) {
                    chartView.setYAxisMax(max);
                }
            }
            else {
                chartView.setYAxisMax(max);
            }
        }

        if (xTextLabels != null) {
            // 设置X轴下面坐标轴文字
            chartView.setXtextLabels(getRealValue(xmlContainer, xTextLabels, decimal, round, objs));
        }

        // 更新图表
        if ("line".equals(chartView.getType())) {
            if (xValues != null && yValues != null) {
                String xVals = getRealValue(xmlContainer, xValues, decimal, round, objs);
                String yVals = getRealValue(xmlContainer, yValues, decimal, round, objs);

                chartView.updateLineChart(xVals, yVals);
            }
        }
        // 柱状图
        else if ("bar".equals(chartView.getType())) {
            // Bar data is passed as written, without getRealValue, unlike the line chart's x and y
            // values.
            if (values != null) {
                chartView.updateBarChart(values);
            }
        }

        // xml更新url请求地址
        if (url != null) {
            // A new url replaces the chart's request address, and refresh sends the request again.
            chartView.setUrl(url);

            // 发送新的请求
            chartView.refresh();
        }

        // 重置图表
        if (Boolean.parseBoolean(reset)) {
            chartView.reset();
        }

        return true;
    }
}
