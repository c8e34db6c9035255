/*
 * Draws a five-slot temperature chart as two filled areas: the upper one follows daily highs, the
 * lower one daily lows, and each day's points get a dot bitmap. setWeatherChartInfo copies the
 * list and flags a recompute. Under the same lock, onDraw then recomputes the temperature range,
 * the point coordinates and the edge anchors when flagged. Each area is built as a path from the
 * bottom-left corner up to a left anchor, through the present days with cubic segments, out to a
 * right anchor and down to the bottom-right corner. Slots come from each item's index, 1 to 5, and
 * missing indexes are skipped.
 */
package com.lenovo.weather.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lenovo.lewea.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 温度曲线
 */
public class CubicLineView extends View{

	private Context mContext;
	
	/**
	 * These are static, so all instances share the bitmaps; every construction decodes them again
	 * and replaces what earlier instances set.
	 */
	private static Bitmap mHotPoint;
	private static Bitmap mColdPoint;
	private static Bitmap mNowHotPoint;
	private static Bitmap mNowColdPoint;
	private Paint mPaint;
	
	//绘制图表的数据。只有温度信息
	private List<WeatherChartInfo> mWeatherInfoList = new ArrayList<WeatherChartInfo>();;
	
	//当前天气的图表数据，高温，低温
	private double mChartMax = -100;
	/**
	 * Together with mChartMax these are sentinels that initChart resets and then replaces with the
	 * list's extremes; a high at or below -100, or a low at or above 100, leaves the sentinel in
	 * place.
	 */
	private double mChartMin = 100;
	
	//最多能画5天的点，每个点占x、y两个值
	private float[] maxPoints = new float[10];
	/**
	 * Indexed by slot: slot s (item index s+1) holds x at 2*s and y at 2*s+1, so only indexes 1 to
	 * 5 fall inside the ten entries.
	 */
	private float[] minPoints = new float[10];
	
	//曲线的起点和终点
	private float[] startMaxPoints = new float[2];
	/**
	 * These are the anchors where each area meets the left and right edges; initStartEndPoints
	 * fills them.
	 */
	private float[] endMaxPoints = new float[2];
	private float[] startMinPoints = new float[2];
	private float[] endMinPoints = new float[2];
	
	/**
	 * Points are recomputed after new data is set or the size changes.
	 */
	private boolean mIsNeedReinit = true;
	/**
	 * Shared by setWeatherChartInfo and onDraw, so the list is never swapped halfway through a
	 * draw.
	 */
	private final Object _lock = new Object();
	
	public CubicLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	public CubicLineView(Context context, List<WeatherChartInfo> weatherInfo){
		super(context);
		mContext = context;
		init();
		// Runs after init, so the paint and bitmaps already exist; it only invalidates, and layout
		// waits for the first onDraw.
		setWeatherChartInfo(weatherInfo);
	}
	
	public CubicLineView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	private void init()
	{
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
		mHotPoint = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_point_hot);
		mColdPoint = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_point_cold);
		mNowHotPoint = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_point_now_hot);
		mNowColdPoint = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_point_now_cold);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	//设置温度数据
	public final void setWeatherChartInfo(List<WeatherChartInfo> weatherInfo)
	{
		synchronized (_lock)
		{
			mWeatherInfoList.clear();
			// The caller's items are copied into the view's own list, so later changes to the
			// caller's list do not reach the chart; a null argument makes addAll throw.
			mWeatherInfoList.addAll(weatherInfo);
			mIsNeedReinit = true;
			invalidate();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// This only sets the flag; the new width and height are read in onDraw.
		mIsNeedReinit = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized(_lock)
		{
			// 测试数据
			if (mWeatherInfoList == null || mWeatherInfoList.size() == 0)
			{
				if (mWeatherInfoList == null) mWeatherInfoList = new ArrayList<WeatherChartInfo>();
	
				// The placeholders go into the view's own list and stay until setWeatherChartInfo
				// replaces them; an empty list only arises with the flag set, so they are laid out
				// in this same pass.
				WeatherChartInfo wc1 = new WeatherChartInfo();
				wc1.setIndex(1);
				wc1.setTempMax(getContext(),20);
				wc1.setTempMin(getContext(), 10);
				mWeatherInfoList.add(wc1);
	
				WeatherChartInfo wc2 = new WeatherChartInfo();
				wc2.setIndex(2);
				wc2.setTempMax(getContext(),20);
				wc2.setTempMin(getContext(),10);
				mWeatherInfoList.add(wc2);
	
				WeatherChartInfo wc3 = new WeatherChartInfo();
				wc3.setIndex(3);
				wc3.setTempMax(getContext(),20);
				wc3.setTempMin(getContext(),10);
				mWeatherInfoList.add(wc3);
	
				WeatherChartInfo wc4 = new WeatherChartInfo();
				wc4.setIndex(4);
				wc4.setTempMax(getContext(),20);
				wc4.setTempMin(getContext(),10);
				mWeatherInfoList.add(wc4);
	
				WeatherChartInfo wc5 = new WeatherChartInfo();
				wc5.setIndex(5);
				wc5.setTempMax(getContext(), 20);
				wc5.setTempMin(getContext(),10);
				mWeatherInfoList.add(wc5);
			}
			final int w = getWidth();
			final int h = getHeight();
			if(mIsNeedReinit)
			{
				// initPoints needs the range that initChart has just computed, and all three steps
				// use the current width and height.
				mIsNeedReinit = false;
				initChart();
				initPoints(w, h);
				initStartEndPoints(w, h);
			}
	
			final int totalDouble = mWeatherInfoList.size() * 2;
			// Maps each index to its day so the path loop can test which of the five slots are
			// present; with a duplicate index, only the last item is kept.
			Map<Integer, WeatherChartInfo> pointPosMap = new HashMap<Integer, WeatherChartInfo>();
			for (int i = 0; i < totalDouble; i = i + 2)
			{
				final WeatherChartInfo weatherInfo = mWeatherInfoList.get(i / 2);
				final int pos = weatherInfo.getIndex();
				pointPosMap.put(pos, weatherInfo);
			}
			
			Paint maxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			maxPaint.setColor(getResources().getColor(R.color.area_cubicline_max));
			Path maxPath = new Path();//画笔移动的路径
			maxPaint.setStrokeWidth(2f);// 设置画笔的宽度为2像素
			maxPaint.setStyle(Paint.Style.FILL_AND_STROKE);//填充并描边
			//定位到start点
			maxPath.moveTo(0, h);
			// Starting from the bottom-left corner, a quadratic whose control point equals its
			// start runs straight up the left edge to the high curve's anchor.
			maxPath.quadTo(0, h,startMaxPoints[0], startMaxPoints[1]);
			
			Paint minPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			minPaint.setColor(getResources().getColor(R.color.area_cubicline_min));
			Path minPath = new Path();
			minPaint.setStrokeWidth(2f);
			// This area is fill only, while the high area uses fill and stroke; it is drawn
			// second, so it covers the part of the high area below the low curve.
			minPaint.setStyle(Paint.Style.FILL);
			minPath.moveTo(0, h);
			minPath.quadTo(0, h,startMinPoints[0], startMinPoints[1]);
			
			
			//计算控制点
			int cutPos = 0;
			// slot of the last day present; a curve joins back to it across a missing day
			int last = 0;
			// cutPos counts the missing slots seen so far, so index - cutPos is the number of
			// present days before this one. Example with days 1, 2 and 4 (size 3): slot 0 joins
			// from the left anchor, slot 1 from slot 0, slot 2 is missing and raises cutPos to 1,
			// and slot 3 joins from slot 1 and, since 3 - 1 = 2 = size - 1, also closes to the
			// right edge.
			for (int index = 0 ; index < 5; index ++)
			{
				if (!pointPosMap.containsKey(index + 1))
				{
					cutPos ++;
					continue;
				}
				if (index >= cutPos + 1)
				{
					final float lastx = maxPoints[2 * last];
					final float lasty = maxPoints[2 * last + 1];
					final float x = maxPoints[2 * index];
					final float y = maxPoints[2 * index + 1];
					// Both control points sit at the horizontal midpoint, one at the previous y
					// and one at the new y, so the curve leaves and arrives level; from x 0.1w to
					// 0.3w, for example, both controls lie at 0.2w.
					maxPath.cubicTo((lastx + x )/2, lasty, (lastx + x )/2, y, maxPoints[2 * index], maxPoints[2 * index + 1]);
				}
				else
				{
					// When no day is present before this one, the curve starts from the left
					// anchor instead.
					maxPath.cubicTo((startMaxPoints[0] + maxPoints[2 * index])/2, startMaxPoints[1], (startMaxPoints[0] + maxPoints[2 * index])/2, maxPoints[2 * index + 1], maxPoints[2 * index],maxPoints[2 * index + 1]);
				}
				
				// The closing segment to the right edge follows the last day present, the one with
				// size-1 days present before it.
				if (index - cutPos == mWeatherInfoList.size() -1)
				{
					final float lastx = maxPoints[2 * index];
					final float lasty = maxPoints[2 * index + 1];
					maxPath.cubicTo((endMaxPoints[0] + lastx )/2, lasty, (endMaxPoints[0] + lastx )/2, endMaxPoints[1], endMaxPoints[0], endMaxPoints[1]);
					// After the right anchor, the path drops straight down the right edge to the
					// bottom-right corner, and filling closes it back to the bottom-left start.
					maxPath.quadTo(endMaxPoints[0], endMaxPoints[1], w, h);
				}
				
				if (index >= cutPos + 1)
				{
					final float lastx = minPoints[2 * last];
					final float lasty = minPoints[2 * last + 1];
					final float x = minPoints[2 * index];
					final float y = minPoints[2 * index + 1];
					minPath.cubicTo((lastx + x )/2, lasty, (lastx + x )/2, y, minPoints[2 * index],minPoints[2 * index + 1]);				
				}
				else
				{
					minPath.cubicTo((startMinPoints[0] + minPoints[2 * index])/2, startMinPoints[1], (startMinPoints[0] + minPoints[2 * index])/2, minPoints[2 * index + 1], minPoints[2 * index],minPoints[2 * index + 1]);
				}
				if (index - cutPos == mWeatherInfoList.size() -1)
				{
					final float lastx = minPoints[2 * index];
					final float lasty = minPoints[2 * index + 1];
					minPath.cubicTo((endMinPoints[0] + lastx )/2, lasty, (endMinPoints[0] + lastx )/2 , endMinPoints[1], endMinPoints[0], endMinPoints[1]);
					minPath.quadTo(endMinPoints[0], endMinPoints[1], w, h);
				}
				// This line is reached only for present slots, since missing ones continue above,
				// so last always names the previous present slot.
				last = index;
			}
	
			canvas.drawPath(maxPath, maxPaint);
			canvas.drawPath(minPath, minPaint);
	
			
			// Slot 0 gets the "now" icons when day 1 is present.
			if (pointPosMap.containsKey(1))
			{
				// Each bitmap is centred on its point by shifting it left by half its width and up
				// by half its height.
				canvas.drawBitmap(mNowHotPoint, maxPoints[0] - (float)(mNowHotPoint.getWidth()/2.0),
						maxPoints[1] - (float)(mNowHotPoint.getHeight() / 2.0), 
						mPaint);
				canvas.drawBitmap(mNowColdPoint, minPoints[0] - (float)(mNowColdPoint.getWidth()/2.0),
						minPoints[1] - (float)(mNowColdPoint.getHeight() / 2.0), 
						mPaint);
			}
			// Starts at slot 1 because slot 0 gets its own icons above.
			for (int index = 1 ; index < 5; index ++)
			{
				if (!pointPosMap.containsKey(index + 1))
				{
					continue;
				}
				canvas.drawBitmap(mHotPoint, maxPoints[2*index] - (float)(mHotPoint.getWidth()/2.0),
						maxPoints[2*index + 1] - (float)(mHotPoint.getHeight() / 2.0), mPaint);
				canvas.drawBitmap(mColdPoint, minPoints[2*index] - (float)(mColdPoint.getWidth()/2.0),
						minPoints[2*index + 1] - (float)(mColdPoint.getHeight() / 2.0), mPaint);
			}
		}
	}
	
	private void initPoints(int w , int h)
	{
		for (int i = 0; i < mWeatherInfoList.size(); i++)
		{
			final WeatherChartInfo weatherInfo = mWeatherInfoList.get(i);
			final double max = weatherInfo.getTempMax();
			final double min = weatherInfo.getTempMin();
			final int pos = weatherInfo.getIndex();
			final double ratio = 0.2;
			// With chart range R = mChartMax - mChartMin, y = ((mChartMax - t) + 0.2R) / (1.44R) *
			// h. For extremes 30 and 10 with h = 288, a 30 maps to 4 / 28.8 * 288 = 40 and a 10
			// maps to 24 / 28.8 * 288 = 240, which leaves margins above and below. If all
			// temperatures are equal, R = 0 and the division gives NaN.
			final double mcf = 1.0;
			
			//按温度范围映射到纵坐标，上下留出边距
			double point_max_y =   ((mChartMax - max) + ((mChartMax-mChartMin)*ratio)) / ((mChartMax-mChartMin)+ 2.2*(mChartMax-mChartMin)*ratio) * mcf * (h);
			double point_min_y =   ((mChartMax - min) + ((mChartMax-mChartMin)*ratio)) / ((mChartMax-mChartMin) + 2.2*(mChartMax-mChartMin)*ratio) * mcf * (h);
			// Slots are centred in five equal columns: index 1 gives 0.1w and index 5 gives 0.9w.
			double point_x = (pos * 2 -1) / 10.0 * w;

			maxPoints[(pos -1) * 2] = (float)point_x;
			maxPoints[(pos -1) * 2 + 1] = (float)point_max_y;
			minPoints[(pos -1) * 2] = (float)point_x;
			minPoints[(pos -1) * 2 + 1] = (float)point_min_y;
		}
	}
	
	//填充起点和终点的坐标，分别对应最高气温和最低气温曲线
	private void initStartEndPoints(int w,int h)
	{
		
		startMaxPoints[0] = 0.0f;
		// The high curve meets the edges at one third of the height and the low curve at two
		// thirds, whatever the temperatures are.
		startMaxPoints[1] = (0.33333334f * h);
		endMaxPoints[0] = w;
		endMaxPoints[1] = (0.33333334f * h);
		startMinPoints[0] = 0.0f;
		startMinPoints[1] = (0.6666667f * h);
		endMinPoints[0] = w;
		endMinPoints[1] = (0.6666667f * h);
	}	

	private void initChart()
	{
		// Reset before scanning, so a new list's range does not inherit the extremes of the
		// previous list.
		mChartMax = -100;
		mChartMin = 100;
		for (int i = 0; i < mWeatherInfoList.size(); i++)
		{
			final WeatherChartInfo weatherInfo = mWeatherInfoList.get(i);
			final double max = weatherInfo.getTempMax();
			if (mChartMax < max)
				mChartMax = max;
			final double min = weatherInfo.getTempMin();
			if (mChartMin > min)
				mChartMin = min;
		}
	}
}
