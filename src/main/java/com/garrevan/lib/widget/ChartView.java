/*
 * Draws a bar or line chart with AChartEngine inside a LinearLayout, keeping every setting as a
 * string and parsing it only when the renderer is built. show() either draws from the configured
 * values at once or calls requestData, which fetches JSON on a worker thread, reshapes it with
 * parseData into the data field and posts SUCCESS to mHandler. The handler builds the chart once
 * through init, or, after refresh(), feeds new values into the existing dataset through
 * updateChart. A value that starts with "[key]" is looked up in data by getRealValue before
 * ParserUtil expands its variables.
 */
package com.garrevan.lib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;

import com.garrevan.lib.action.Condition;
import com.garrevan.lib.core.DataSource;
import com.garrevan.lib.exception.CloudWindowException;
import com.garrevan.lib.service.I18nManager;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.HttpUtil;
import com.garrevan.lib.util.ParserUtil;
import com.garrevan.lib.util.Util;

import java.util.Iterator;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图表的实现类 <br>
 * key和keyType的说明:key为服务器返回的json数据的key,keyType表示该json数据是数组(keyType为1),
 * 还是字符串(keyType为0,默认为0)。 params、key、keyType可以不配置，默认为拼好的格式，也可以根据实际情况配置好跟服务器交互的参数及返回来的数据格式。
 */
public class ChartView extends BaseView implements DataSource {

	private static final String TAG = ChartView.class.getSimpleName();

	/**
	 * Message codes handled by mHandler.
	 */
	private static final int FAILURE = 0;
	private static final int SUCCESS = 1;
	/**
	 * Compared against each entry of keyTypes in parseData; any other entry leaves that key as the
	 * server returned it.
	 */
	private static final String KEY_TYPE_JSONARRAY = "1"; // json数据为数组格式

	private XYMultipleSeriesDataset mDataSet; // 数据集容器
	private XYMultipleSeriesRenderer mRenderer; // 渲染器容器 放置设置的值
	private GraphicalView mChartView;

	/**
	 * Applied only when it splits into exactly four space-separated integers, so the default
	 * single value leaves the renderer's own margins.
	 */
	private String margin = "0";
	private String type = "bar"; // 绘制图形的类型,默认分别为柱形图、饼图、线图
	private String xAxisMin = "0"; // x轴上的最小值
	private String xAxisMax = "100"; // x轴上的最大值
	private String yAxisMin = "0"; // y轴上的最小值
	private String yAxisMax = "100"; // y轴上的最大值
	private String space = "0.5"; // 柱形之间的间隔
	private String showGrid = "false"; // 是否显示网格
	private String showXGrid = "false"; // 是否显示X轴方向网格
	private String showYGrid = "false"; // 是否显示Y轴方向网格
	private String showAxes = "true"; // 是否显示坐标轴
	/**
	 * Parsed as an int and used as the number of space-separated groups expected in values,
	 * xValues, yValues, seriesColor and seriesName.
	 */
	private String series = "1"; // 数据系列个数，默认数据系列个数为1
	private String seriesColor = "#00ff00"; // 数据系列的颜色，默认为绿色
	private String seriesName = ""; // 数据系列名称
	private String showChartValues = "true"; // 是否显示条形或者折线节点的值
	private String moveHorizontal = "true"; // 是否允许左右移动
	private String moveVertical = "true"; // 是否允许上下移动
	private String zoomEnabledX = "false"; // 是否允许X方向缩放
	private String zoomEnabledY = "false"; // 是否允许Y方向缩放
	private String fitLegend = "true"; // 是否适应显示图例
	/**
	 * Spaces separate series and commas separate bars within a series, e.g. "1,5 3" with series
	 * "2"; a leading "[key]" takes the numbers from the fetched data.
	 */
	private String values = "0"; // 要显示的数据值
	private String xValues = "0"; // 要显示的X轴数据值
	private String yValues = "0"; // 要显示的Y轴数据值
	private String axisTitleTextSize = "16"; // 坐标轴标题字号
	private String titleTextSize = "20"; // 图表标题字号
	private String labelsTextSize = "20"; // 坐标轴标签字号
	private String labelsColor = "#000000"; // 坐标轴标签颜色
	private String xLabelsColor = "#000000"; // X轴标签颜色
	private String yLabelsColor = "#000000"; // Y轴标签颜色
	private String xLabelsAlign = "center"; // X轴标签对齐方式
	private String yLabelsAlign = "center"; // Y轴标签对齐方式
	private String axesColor = "#ffffff"; // 坐标轴颜色
	private String pointStyle = "circle"; // 点样式
	private String fillPoint = "true"; // 点是否填充
	private String gridColor = "#0000ff"; // 网格颜色
	private String showSeriesName = "false"; // 是否显示数据系列名称
	private String fillBelowLine = "false"; // 是否填充折线下面
	private String fillBelowLineColor = "#00ff00"; // 填充折线颜色
	private String zoomRate = "2.0"; // 缩放倍率
	private String title; // 标题
	private String xTitle; // X轴标题
	private String yTitle; // Y轴标题
	private String xTextLabels; // X轴文字标签
	private String xLabelNum; // X轴标签个数
	private String yLabelNum; // Y轴标签个数
	/**
	 * One value sets all four pan limits, four space-separated values set them one by one, and any
	 * other count is logged and ignored.
	 */
	private String moveLimits; // 拖动时极限值
	private String marginColor; // 背景色
	private String url; // 请求数据的url地址
	private String method = "post"; // 请求数据的方法
	private String params; // 请求数据的参数
	private String paramValues; // 请求数据参数的值
	/**
	 * Last parsed server response; written on the request thread, read by getRealValue and
	 * getData.
	 */
	private JSONObject data;
	/**
	 * Action run after a successful request, only when this view has a non-empty name.
	 */
	private Condition callback;
	/**
	 * json数据要使用的key的集合 多个key之间用逗号分隔 ps:都写:
	 * 111,222,333,444,555,666,777表示所有key为数组,若有key为string的话加0,如:
	 * 111,222,333,444,555,666,777,0而keyType也同样加上一个0,keyType的应该写为
	 * 1,1,1,1,1,1,1,0
	 */
	protected String keys;
	/**
	 * json数据值类型的集合,1:数组;0:String,默认为0 多个keyType之间用逗号分隔 和keys中的key要一一对应
	 */
	protected String keyTypes;

	/**
	 * When true, setChartSettings only raises the Y maximum and never lowers it.
	 */
	private boolean updating = false;
	/**
	 * Set by refresh() so mHandler updates the existing chart instead of building it.
	 */
	private boolean refresh = false;

	//0 失败  1成功
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//请求数据成功
			case SUCCESS:
				// The first successful response builds the chart. Once refresh() has set the flag and
				// a dataset exists, later responses only replace the data in the existing chart.
				if(refresh && mDataSet != null){
					updateChart();
				}else{
					init();
				}
				break;
			//失败
			case FAILURE:
				break;
			}
		}
	};

	public ChartView(Context context) {
		super(context);
		// The container is created only if view is still null after the superclass constructor.
		if (view == null) {
			view = new LinearLayout(context);
			view.setId(id_2);
		}
	}

	@Override
	public void show() {
		// With a url the chart is built later from mHandler; if requestData throws, the stack
		// trace is printed and no chart is built.
		if(url != null){
			try {
				requestData(ParserUtil.explainVariable(xmlContainer, url), method);
			} catch (CloudWindowException e) {
				e.printStackTrace();
			}
		}else{
			init();
		}
	}
	
	private void init(){
		// mRenderer acts as the built-once flag, so later calls only reach super.show(). Type
		// "pie" builds no chart, and a line dataset that fails its checks leaves mChartView null,
		// so nothing is added.
		if (mRenderer == null) {
			// Must run before getBarDataset, which writes the Y maximum into mRenderer.
			mRenderer = getRenderer(); // 设置view样式
			if ("bar".equals(type)) {
				mDataSet = getBarDataset();
				mChartView = ChartFactory.getBarChartView(context, mDataSet,
						mRenderer, BarChart.Type.DEFAULT);
			} else if ("pie".equals(type)) {
				// 饼图
			} else {
				mDataSet = getLineDataset();
				if (mDataSet != null) {
					mChartView = ChartFactory.getLineChartView(context, mDataSet,
							mRenderer);
				}
			}
			// The background goes onto the chart view itself, so it can only be applied once
			// mChartView exists.
			if (bkImg != null && mChartView != null) {
				setBkImg(bkImg, false);
			}
			if (mChartView != null) {
				((LinearLayout)view).addView(mChartView);
			}
		}
		super.show();
	}

	@Override
	public void setBkImg(String bkImg, boolean tmp) {
		// A value starting with "#" is parsed as a colour; anything else is loaded as an image
		// through loadImg.
		if (bkImg.startsWith("#")) {
			mChartView.setBackgroundColor(Color.parseColor(bkImg));
		} else {
			Util.setBackgroundCompatible(mChartView, loadImg(bkImg));
		}
	}

	/**
	 * 用于显示柱形图表格
	 * 
	 * @return 返回数据集(存放要绘制的值)
	 */
	private XYMultipleSeriesDataset getBarDataset() {
		XYMultipleSeriesDataset barDataset = new XYMultipleSeriesDataset(); // 图表上的数据集容器
		// getRealValue may replace a leading "[key]" with fetched data before the variables are
		// expanded.
		String realValues = ParserUtil.explainVariable(xmlContainer, getRealValue(values));
		addData2BarDataSet(barDataset, realValues);
		return barDataset;
	}

	/**
	 * 更新条形图表格
	 * 
	 * @param seriesValues
	 *            更新后所有数据集的值,系列之间用空格隔开 0 9 80 3 ,逗号隔开代表同一系列柱图
	 */
	public void updateBarChart(String seriesValues) {
		// Removes series-count entries, always at index 0, so the dataset is empty before the new
		// series are added back in order.
		int seriesNum = Integer.parseInt(series);

		// 先删除所有的数据系列
		for (int i = 0; i < seriesNum; i++) {
			mDataSet.removeSeries(0);
		}

		addData2BarDataSet(mDataSet, seriesValues);
		mChartView.repaint();
	}

	/**
	 * 更新折线图
	 */
	public void updateLineChart(String seriesXValue, String seriesYValue) {
		int seriesNum = Integer.parseInt(series);
		// Appends one point per series: series i takes the i-th space-separated x and y token,
		// e.g. "3 4" and "10 20" add (3,10) to series 0 and (4,20) to series 1. Each token must be
		// a single number.
		String[] seriesXValueArray = seriesXValue.split(" ");
		String[] seriesYValueArray = seriesYValue.split(" ");
		for (int i = 0; i < seriesNum; i++) {
			XYSeries xySeries = mDataSet.getSeriesAt(i);
			xySeries.add(Double.parseDouble(seriesXValueArray[i]), Double
					.parseDouble(seriesYValueArray[i]));
		}
		mChartView.repaint();
	}

	/**
	 * Appends one point to the series at index and redraws.
	 */
	public void updateLineChart(int index, double x, double y) {
		XYSeries xySeries = mDataSet.getSeriesAt(index);
		xySeries.add(x, y);
		mChartView.repaint();
	}

	/**
	 * 添加数据到条形图
	 * 
	 * @param barDataset
	 *            条图数据集
	 * @param seriesValues
	 *            数据集的值 同一系列数据间逗号分隔，不同系列间空格分隔
	 */
	private void addData2BarDataSet(XYMultipleSeriesDataset barDataset,
			String seriesValues) {
		// max starts at 0, so with no values or only negative ones the Y maximum becomes 1.0.
		double max = 0.0;
		String[] seriesNameArray = seriesName.split(" ");
		int seriesNum = Integer.parseInt(series);
		String[] seriesValueArray = seriesValues.split(" ");
		// A count mismatch only logs, leaving the dataset with no series and the Y maximum
		// unchanged.
		if (seriesNum != seriesValueArray.length) {
			Log.e(TAG, "数据设置不正确，series与seriesValues个数值一致");
		} else {
			for (int i = 0; i < seriesNum; i++) {
				CategorySeries categorySeries;
				// When seriesName is set it is split on spaces and indexed per series, so it needs
				// at least as many names as series.
				if (!"".equals(seriesName)) {
					categorySeries = new CategorySeries(seriesNameArray[i]); // 图例
				} else {
					categorySeries = new CategorySeries("");
				}
				// An empty group gives a series with no bars instead of a parse error.
				String[] divideSeriesValue = TextUtils.isEmpty(seriesValueArray[i]) ? new String[0]
						: seriesValueArray[i].split(",");
				for (int j = 0; j < divideSeriesValue.length; j++) {
					categorySeries.add(Double.parseDouble(divideSeriesValue[j]));
					if (Double.parseDouble(divideSeriesValue[j]) > max) {
						max = Double.parseDouble(divideSeriesValue[j]);
					}
				}
				barDataset.addSeries(categorySeries.toXYSeries());
			}
			// Example: series "2" and values "1,5 3" give series [1,5] and [3], max 5, Y maximum
			// 6.0; this replaces any yAxisMax applied in setChartSettings.
			setYAxisMax(max + 1.0);
		}
		return;
	}

	/**
	 * 用于显示折线图表格“
	 * 
	 * @return 返回数据集
	 */
	private XYMultipleSeriesDataset getLineDataset() {
		XYMultipleSeriesDataset xyDataset = new XYMultipleSeriesDataset(); // 图表上的数据集容器
		String[] seriesNameArray = seriesName.split(" ");
		int seriesNum = Integer.parseInt(series);
		String realXValues = ParserUtil.explainVariable(xmlContainer, getRealValue(xValues));
		String realYValues = ParserUtil.explainVariable(xmlContainer, getRealValue(yValues));
		String[] xSeriesValueArray = realXValues.split(" ");
		String[] ySeriesValueArray = realYValues.split(" ");

		// Any count mismatch returns null, which init treats as no chart.
		if (xSeriesValueArray.length != ySeriesValueArray.length) {
			xyDataset = null;
			Log.e(TAG, "数据设置不正确，xSeriesValue与ySeriesValue个数要一致");
		} else {
			if (seriesNum != ySeriesValueArray.length) {
				xyDataset = null;
				Log.e(TAG, "数据设置不正确，series与ySeriesValue个数值一致");
			} else {
				for (int i = 0; i < seriesNum; i++) {
					XYSeries xySeries;
					if (!"".equals(seriesName)) {
						xySeries = new XYSeries(seriesNameArray[i]);
					} else {
						xySeries = new XYSeries("");
					}
					// Points are paired by x position, so each y group needs at least as many
					// entries as its x group; e.g. x "1,2 1" and y "5,6 8" with series "2" give
					// (1,5),(2,6) and (1,8).
					String[] xDivideSeriesValue = TextUtils.isEmpty(xSeriesValueArray[i]) ? new String[0]
							: xSeriesValueArray[i].split(",");
					String[] yDivideSeriesValue = ySeriesValueArray[i]
							.split(",");
					for (int j = 0; j < xDivideSeriesValue.length; j++) {
						xySeries.add(Double.parseDouble(xDivideSeriesValue[j]),
								Double.parseDouble(yDivideSeriesValue[j]));

					}
					xyDataset.addSeries(xySeries);
				}
			}
		}

		return xyDataset;
	}

	/**
	 * 设置X轴显示的最大值
	 * 
	 * @param maxX
	 *            x轴显示的最大值
	 * 
	 */
	public void setXAxisMax(double maxX) {
		mRenderer.setXAxisMax(maxX);
	}

	/**
	 * 设置X轴显示的最小值
	 * 
	 * @param minX
	 *            x轴显示的最小值
	 * 
	 */
	public void setXAxisMin(double minX) {
		mRenderer.setXAxisMin(minX);
	}

	/**
	 * 设置Y轴显示的最大值
	 * 
	 * @param maxY
	 *            y轴显示的最大值
	 * 
	 */
	public void setYAxisMax(double maxY) {
		mRenderer.setYAxisMax(maxY);
	}

	/**
	 * 设置X轴的文字标签
	 * 
	 * @param XTextLabels
	 *            每个X文字标签用空格分隔 例如 "星期一 星期二 星期三 星期四 星期五 星期六 星期日"
	 * 
	 */
	public void setXtextLabels(String XTextLabels) {
		String[] xtextLables = XTextLabels.split(" ");
		mRenderer.clearXTextLabels();
		mRenderer.setXLabels(0); // 先清除原有的，否则原有的标签不会清除掉，导致X轴标签不能正确显示

		// Label i goes at x position i+1, e.g. "Mon Tue" puts Mon at 1 and Tue at 2.
		for (int i = 0; i < xtextLables.length; i++) {
			mRenderer.addXTextLabel(i + 1, xtextLables[i]);
		}
	}

	public double getXAxisMax() {
		return mRenderer.getXAxisMax();
	}

	public double getYAxisMax() {
		return mRenderer.getYAxisMax();
	}

	/**
	 * 更新图表
	 */
	private void updateChart() {
		// Only "line" appends points; every other type takes the bar path, which rebuilds all
		// series.
		if ("line".equals(type)) {
			String realXValues = ParserUtil.explainVariable(xmlContainer, getRealValue(xValues));
			String realYValues = ParserUtil.explainVariable(xmlContainer, getRealValue(yValues));
			updateLineChart(realXValues, realYValues);
		} else {
			String realValues = ParserUtil.explainVariable(xmlContainer, getRealValue(values));
			updateBarChart(realValues);
		}

	}

	/**
	 * 用于刷新数据
	 */
	public void refresh() {
		// The flag must be set before the request so the response updates the existing chart; the
		// url is passed unexpanded because requestData expands it.
		refresh = true;
		try {
			requestData(url, method);
		} catch (CloudWindowException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 渲染器基本设置
	 * 
	 * @return mRenderer 渲染器存放相应设置的值，该值在后面绘图是会用到
	 */
	private XYMultipleSeriesRenderer getRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		// Each series needs its own space-separated colour; a count mismatch returns null instead
		// of a renderer.
		int seriesNum = Integer.parseInt(series);
		String[] divideColor = seriesColor.split(" ");
		if (divideColor.length != seriesNum) {
			renderer = null;
			Log.e(TAG, "颜色个数与柱形系列数不一致，绘制柱形表格出错");
		} else {
			for (int i = 0; i < seriesNum; i++) {
				SimpleSeriesRenderer r = new SimpleSeriesRenderer();
				// Line charts need an XYSeriesRenderer for point style and fill, while bars keep
				// the plain SimpleSeriesRenderer; an unknown pointStyle falls back to a circle.
				if ("line".equals(type)) {
					r = new XYSeriesRenderer();
					if ("x".equals(pointStyle)) {
						((XYSeriesRenderer) r).setPointStyle(PointStyle.X);
					} else if ("diamond".equals(pointStyle)) {
						((XYSeriesRenderer) r).setPointStyle(PointStyle.DIAMOND);
					} else if ("point".equals(pointStyle)) {
						((XYSeriesRenderer) r).setPointStyle(PointStyle.POINT);
					} else if ("square".equals(pointStyle)) {
						((XYSeriesRenderer) r).setPointStyle(PointStyle.SQUARE);
					} else if ("triangle".equals(pointStyle)) {
						((XYSeriesRenderer) r)
								.setPointStyle(PointStyle.TRIANGLE);
					} else {
						((XYSeriesRenderer) r).setPointStyle(PointStyle.CIRCLE);
					}
					((XYSeriesRenderer) r).setFillPoints(Boolean
							.parseBoolean(fillPoint));
					((XYSeriesRenderer) r).setFillBelowLine(Boolean
							.parseBoolean(fillBelowLine));
					((XYSeriesRenderer) r).setFillBelowLineColor(Color
							.parseColor(fillBelowLineColor));
				}
				r.setColor(Color.parseColor(divideColor[i]));

				r.setDisplayChartValues(Boolean.parseBoolean(showChartValues));
				renderer.addSeriesRenderer(r);
			}

			// 基本设置
			setChartSettings(renderer);
		}
		return renderer;
	}

	/**
	 * 基本的图表设置
	 * 
	 * @param renderer
	 *            XYMultipleSeriesRenderer 要设置的图表渲染器
	 */
	private void setChartSettings(XYMultipleSeriesRenderer renderer) {

		if (title != null) {
			renderer.setChartTitle(ParserUtil.calcExpress(xmlContainer, title, 0, null)); // 设置图表标题，利用空格分隔，不能用&nbsp;
		}
		// Text sizes are resolved through xmlContainer.getValue rather than parsed here.
		renderer.setChartTitleTextSize(xmlContainer.getValue(titleTextSize)); // 设置图表标题字号

		renderer.setAxisTitleTextSize(xmlContainer.getValue(axisTitleTextSize)); // 设置坐标轴标题字体字号
		if (xTitle != null) {
			renderer.setXTitle(ParserUtil.calcExpress(xmlContainer, xTitle, 0, null)); // 设置X坐标轴标题
		}
		if (yTitle != null) {
			renderer.setYTitle(ParserUtil.calcExpress(xmlContainer, yTitle, 0, null)); // 设置Y坐标轴标题
		}
		if (margin != null) {
			String[] divideMargin = margin.split(" ");
			if (divideMargin.length == 4) {
				int[] margins = new int[4];
				for (int i = 0; i < 4; i++) {
					// 也可以用Double.parseDouble(divideMargin[i])，不过Double.parseDouble(divideMargin[i])，不过要强制转换成int
					margins[i] = Integer.parseInt(divideMargin[i]);
				}
				renderer.setMargins(margins); // 设置图表边框空白区域
			}

		}
		if (marginColor != null) {
			renderer.setMarginsColor(Color.parseColor(marginColor));
		}
		
		// A non-numeric bound skips the remaining bounds in this block, but the settings after it
		// still apply.
		try {
			renderer.setXAxisMin(Double.parseDouble(ParserUtil.calcExpress(xmlContainer, getRealValue(xAxisMin), 0, null))); // 设置X轴显示的最小值
			renderer.setXAxisMax(Double.parseDouble(ParserUtil.calcExpress(xmlContainer, getRealValue(xAxisMax), 0, null))); // 设置X轴显示的最大值
			renderer.setYAxisMin(Double.parseDouble(ParserUtil.calcExpress(xmlContainer, getRealValue(yAxisMin), 0, null))); // 设置Y轴显示的最小值
			
			// With updating set the Y maximum can only grow: a current 50 and a configured 40
			// keeps 50.
			if(!TextUtils.isEmpty(yAxisMax)){
				double maxY = Double.parseDouble(ParserUtil.calcExpress(xmlContainer, getRealValue(yAxisMax), 0, null));
				if(updating){
					if(maxY > renderer.getYAxisMax()){
						renderer.setYAxisMax(maxY);
					}
				}else{
					renderer.setYAxisMax(maxY); // 设置Y轴显示的最大值
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		if ("bar".equals(type)) {
			renderer.setBarSpacing(Double.parseDouble(space)); // 设置柱形间的间隔
		}

		renderer.setPanEnabled(Boolean.parseBoolean(moveHorizontal),
				Boolean.parseBoolean(moveVertical)); // 允许左右上下移动
		renderer.setZoomEnabled(Boolean.parseBoolean(zoomEnabledX),
				Boolean.parseBoolean(zoomEnabledY)); // 放大缩小开启
		renderer.setShowGrid(Boolean.parseBoolean(showGrid)); // 显示网格
		renderer.setGridColor(Color.parseColor(gridColor)); // 网格颜色
		renderer.setShowGridX(Boolean.parseBoolean(showXGrid));
		renderer.setShowGridY(Boolean.parseBoolean(showYGrid));
		if (xTextLabels != null) {
			// A value starting with "@" is replaced by its localized string for this device, and
			// the field keeps the result.
			if (xTextLabels.startsWith("@")) {
				xTextLabels = I18nManager.getString(
						xmlContainer.getDeviceId(), xTextLabels);
			}
			String[] xtextLables = xTextLabels.split(" ");

			renderer.setXLabels(0); // 设置X轴标签个数,必须先设置成0，再执行下面addXTextLable(index, "周一")
			for (int i = 0; i < xtextLables.length; i++) {
				renderer.addXTextLabel(i + 1, xtextLables[i]);
			}
		}
		// Runs after the text labels, so a configured xLabelNum overrides the 0 set above.
		if (xLabelNum != null) {
			renderer.setXLabels(Integer.parseInt(xLabelNum)); // 设置X轴标签个数
		}

		if (yLabelNum != null) {
			renderer.setYLabels(Integer.parseInt(yLabelNum)); // 设置Y轴标签个数
		}
		renderer.setXLabelsColor(Color.parseColor(xLabelsColor)); // 设置X轴标签颜色
		// The Y label colour is set only for scale 0.
		renderer.setYLabelsColor(0, Color.parseColor(yLabelsColor)); // 设置Y轴标签颜色

		if ("right".equals(xLabelsAlign)) {
			renderer.setXLabelsAlign(Paint.Align.RIGHT); // 设置X轴标签与坐标轴的对齐方式
		} else if ("left".equals(xLabelsAlign)) {
			renderer.setXLabelsAlign(Paint.Align.LEFT); // 设置X轴标签与坐标轴的对齐方式
		} else {
			renderer.setXLabelsAlign(Paint.Align.CENTER); // 设置X轴标签与坐标轴的对齐方式
		}

		if ("right".equals(yLabelsAlign)) {
			renderer.setYLabelsAlign(Paint.Align.RIGHT); // 设置Y轴标签与坐标轴的对齐方式
		} else if ("left".equals(yLabelsAlign)) {
			renderer.setYLabelsAlign(Paint.Align.LEFT); // 设置Y轴标签与坐标轴的对齐方式
		} else {
			renderer.setYLabelsAlign(Paint.Align.CENTER); // 设置Y轴标签与坐标轴的对齐方式
		}

		if (moveLimits != null) {
			String[] divideMoveLimits = moveLimits.split(" ");
			if (divideMoveLimits.length == 1) {
				double limit = Double.parseDouble(divideMoveLimits[0]);
				double[] panLimits = { limit, limit, limit, limit };
				renderer.setPanLimits(panLimits);
			} else if (divideMoveLimits.length == 4) {
				double[] panLimits = { Double.parseDouble(divideMoveLimits[0]),
						Double.parseDouble(divideMoveLimits[1]),
						Double.parseDouble(divideMoveLimits[2]),
						Double.parseDouble(divideMoveLimits[3]) };
				renderer.setPanLimits(panLimits);
			} else {
				Log.e(TAG, "moveLimits setting error");
			}
		}
		renderer.setZoomRate(Float.parseFloat(zoomRate));
		renderer.setShowAxes(Boolean.parseBoolean(showAxes));
		renderer.setAxesColor(Color.parseColor(axesColor));
		renderer.setLabelsTextSize(xmlContainer.getValue(labelsTextSize));
		renderer.setLabelsColor(Color.parseColor(labelsColor));

		renderer.setShowLegend(Boolean.parseBoolean(showSeriesName)); // 是否显示图例
		renderer.setFitLegend(Boolean.parseBoolean(fitLegend));

	}

	/**
	 * 获取图形的类型
	 * 
	 * @return type 图形的类型
	 */
	public String getType() {
		return type;
	}

	/**
	 * 恢复图形的状态
	 */
	public void reset() {
		// 将数据集中的所有series的数据清除,在设置为0,0
		XYSeries[] xySeriesArray = mDataSet.getSeries();
		for (int i = 0; i < xySeriesArray.length; i++) {
			xySeriesArray[i].clear();
			mDataSet.removeSeries(xySeriesArray[i]);
			xySeriesArray[i].add(0, 0);
			mDataSet.addSeries(xySeriesArray[i]);

		}

		// 将渲染器的边界值恢复原始值
		mRenderer.setXAxisMin(Double.parseDouble(ParserUtil.explainVariable(xmlContainer, getRealValue(xAxisMin))));
		mRenderer.setXAxisMax(Double.parseDouble(ParserUtil.explainVariable(xmlContainer, getRealValue(xAxisMax))));

		// 需要先设置setminXValue、maxXValue

		updateChart();
	}

	/**
	 * 获取渲染器实例
	 * 
	 * @return mRenderer 渲染器实例
	 */
	public XYMultipleSeriesRenderer getmRenderer() {
		return mRenderer;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
	public void setUpdating(boolean updating){
		this.updating = updating;
	}
	
	public void setCallback(Condition callback){
		this.callback = callback;
	}

	/**
	 * 向网站发起请求
	 * 
	 * @param url
	 *            请求地址
	 * @param method
	 *            请求的方式，支持get，post，delete
	 */
	private void requestData(String url, final String method) throws CloudWindowException {
		// Variables in the path are expanded, then the path is appended to Constant.HTTP_SERVER.
		url = ParserUtil.explainVariable(xmlContainer, url);
		final String realUrl = Constant.HTTP_SERVER + url;
		new Thread() {
			@Override
			public void run() {
				String response = null;
				// Any method other than "get" or "delete" is sent as a post, with makeJsonParam as
				// the body, which may be null.
				if ("get".equals(method)) {
					response = HttpUtil.get(realUrl);
				} else if ("delete".equals(method)) {
					response = HttpUtil.delete(realUrl);
				} else {
					response = HttpUtil.post(realUrl, makeJsonParam());
				}
				if (response != null) {
					try {
						JSONObject jsonObj = new JSONObject(response);
						// Only a top-level "success" of 1 counts. The parsed result is stored in
						// data before SUCCESS is posted, so the handler reads the new values, and
						// operaValue records "1" or "0".
						if (jsonObj.getInt("success") == 1) {
							Log.i(TAG, "Request data ok");
							JSONObject parsed = parseData(jsonObj);
							if (parsed == null) {
								Log.i(TAG, "Request data fail");
								operaValue = "0";
								return;
							}
							data = parsed;
							mHandler.sendEmptyMessage(SUCCESS);
							operaValue = "1";
							// The callback action runs on this worker thread, and only for a named
							// view.
							if (!TextUtils.isEmpty(ChartView.this.name)) {
								ActionUtil.performAction(xmlContainer, callback, ChartView.this.name);
							}
						} else {
							Log.i(TAG, "Request data fail");
							operaValue = "0";
						}
					} catch (JSONException e) {
						e.printStackTrace();
						operaValue = "0";
					}
				} else {
					Log.e(TAG, "Request data error");
					operaValue = "0";
				}
			}
		}.start();
	}

	/**
	 * 请求数据json格式的拼装
	 */
	private String makeJsonParam() {
		// Example: params "a,b" with paramValues resolving to "1,2" give {a:'1',b:'2'}; a count
		// mismatch gives "{}", and a missing params or paramValues gives null.
		String result = null;
		if (params != null && paramValues != null) {
			String realParamValuesStr = ParserUtil.explainVariable(xmlContainer, paramValues);
			String[] paramArray = params.split(",");
			String[] valueArray = realParamValuesStr.split(",");
			StringBuffer sendParams = new StringBuffer();
			sendParams.append("{");
			if (paramArray.length == valueArray.length) {
				for (int i = 0; i < paramArray.length; i++) {
					sendParams.append(paramArray[i]).append(":")
							.append("'").append(valueArray[i]).append("',");
				}
				sendParams.deleteCharAt(sendParams.length() - 1);
			}
			sendParams.append("}");
			result = sendParams.toString();
		}
		return result;
	}

	/**
	 * 服务器返回数据的解析
	 * 
	 * @param data
	 *            服务器返回的原始数据
	 * @return 返回解析整理过后的jsonObject
	 */
	private JSONObject parseData(JSONObject data) {
		// Only keys typed "1" are rewritten: their array of objects becomes a comma-joined string
		// of the first value each object's iterator yields, divided by 100, e.g.
		// [{"v":250},{"v":30}] becomes "2.5,0.3".
		if (keys != null && keyTypes != null) {
			String[] key = keys.split(",");
			String[] keyType = keyTypes.split(",");
			// A count mismatch or a bad array returns null, which requestData reports as failure;
			// with no keys configured the response is returned unchanged.
			if (key.length != keyType.length) {
				data = null;
				Log.e(TAG, "key与对应的type个数不匹配");
			} else {
				try {
					for (int i = 0; i < key.length; i++) {
						if (KEY_TYPE_JSONARRAY.equals(keyType[i])) {
							StringBuffer sb = new StringBuffer();
							JSONArray jsonArray = data.getJSONArray(key[i]);
							JSONObject jsonObj;
							Iterator<String> it;
							for (int j = 0; j < jsonArray.length(); j++) {
								jsonObj = jsonArray.getJSONObject(j);
								it = jsonObj.keys();
								if (it.hasNext()) {
									sb.append(
											((Integer) jsonObj.get(it.next()))
													.doubleValue() / 100).append(",");
								}
							}
							if (sb.length() > 0) {
								sb.deleteCharAt(sb.length() - 1);
							}
							data.put(key[i], sb.toString());
						}
					}
				} catch (JSONException e) {
					data = null;
					Log.e(TAG, "服务器返回数据格式不正确");
					e.printStackTrace();
				}
			}
		} else {
			Log.e(TAG, "没有配置相应json数据的key");
		}
		return data;

	}

	@Override
	public JSONObject getData() {
		return data;
	}

	@Override
	public void removeData() {

	}
	
	protected String getRealValue(String value){
		// The key is read from index 1 up to the first "]", so "[" must be the first character,
		// and the text after "]" is appended; e.g. "[sales]" with sales "2.5,0.3" gives "2.5,0.3".
		// A key missing from data gives null.
		if (value.contains("[") && value.contains("]")) {
			try {
				String key = String.valueOf(value.subSequence(1, value.indexOf("]")));
				String val = String.valueOf(data.get(key));
				value = val + value.substring(value.indexOf("]") + 1);
			} catch (JSONException e) {
				e.printStackTrace();
				value = null;
			}
		}
		return value;
	}

}
