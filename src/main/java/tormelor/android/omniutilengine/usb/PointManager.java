/*
 * Calibrates pen coordinates against four target points and maps raw points through that
 * calibration. setNewOrigin stores targets A to D. setOrigin takes four measured points, derives a
 * rotation and offset from edge AB, rotates the measured quadrilateral and finds where its
 * opposite edges meet. It then stores corrected corners and saves measured and target points to
 * SharedPreferences. The constructor reloads those strings and rebuilds the same state, while
 * getPoint runs a raw point through offset, rotation, edge-ratio correction and scaling, each
 * stage reading fields the earlier ones set.
 */
package tormelor.android.omniutilengine.usb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;

public class PointManager {
	/**
	 * Set to the most recently constructed instance; getPointManager returns null until one
	 * exists.
	 */
	private static PointManager single;
	public static PointManager getPointManager() {
		return single;
	}
	public static boolean isInitPoint() {
		return init;
	}
	private Context mContext;
	public PointManager(Context context) {
		single = this;
		mContext = context;
		// Missing keys fall back to a unit square for both measured and target points and to false
		// for init, so a first run rebuilds from a unit square on both sides but init stays false.
		SharedPreferences sp = context.getSharedPreferences("OmniPointManager", Context.MODE_PRIVATE);
		try {
			float pointAX = Float.parseFloat(sp.getString(KEY_POINT_A_X, "0"));
			float pointAY = Float.parseFloat(sp.getString(KEY_POINT_A_Y, "0"));
			float pointBX = Float.parseFloat(sp.getString(KEY_POINT_B_X, "1"));
			float pointBY = Float.parseFloat(sp.getString(KEY_POINT_B_Y, "0"));
			float pointCX = Float.parseFloat(sp.getString(KEY_POINT_C_X, "1"));
			float pointCY = Float.parseFloat(sp.getString(KEY_POINT_C_Y, "1"));
			float pointDX = Float.parseFloat(sp.getString(KEY_POINT_D_X, "0"));
			float pointDY = Float.parseFloat(sp.getString(KEY_POINT_D_Y, "1"));
			
			originalPointA.x = Float.parseFloat(sp.getString(KEY_ORIGIN_A_X, "0"));
			originalPointA.y = Float.parseFloat(sp.getString(KEY_ORIGIN_A_Y, "0"));
			originalPointB.x = Float.parseFloat(sp.getString(KEY_ORIGIN_B_X, "1"));
			originalPointB.y = Float.parseFloat(sp.getString(KEY_ORIGIN_B_Y, "0"));
			originalPointC.x = Float.parseFloat(sp.getString(KEY_ORIGIN_C_X, "1"));
			originalPointC.y = Float.parseFloat(sp.getString(KEY_ORIGIN_C_Y, "1"));
			originalPointD.x = Float.parseFloat(sp.getString(KEY_ORIGIN_D_X, "0"));
			originalPointD.y = Float.parseFloat(sp.getString(KEY_ORIGIN_D_Y, "1"));
			
			// init is saved as a string and parsed with Boolean.parseBoolean, so anything other
			// than "true", ignoring case, reads as false.
			init = Boolean.parseBoolean(sp.getString("init", "false"));
			
			PointF pointA = new PointF(pointAX,pointAY);
			PointF pointB = new PointF(pointBX,pointBY);
			PointF pointC = new PointF(pointCX,pointCY);
			PointF pointD = new PointF(pointDX,pointDY);
			
			// Same order as setOrigin: rotation parameters first, then the rotated corners, then
			// the edge intersections they define, then the corrected corners that depend on both.
			getParams(pointA, pointB, originalPointA, originalPointB);
			rotationPoint = setRotate(setMargin(pointA));
			rotationPointFB = setRotate(setMargin(pointB));
			rotationPointFC = setRotate(setMargin(pointC));
			rotationPointFD = setRotate(setMargin(pointD));
			
			getAxis();
			
			rectPointA = setRectOrigin(rotationPoint);
			rectPointB = setRectOrigin(rotationPointFB);
			rectPointC = setRectOrigin(rotationPointFC);
			rectPointD = setRectOrigin(rotationPointFD);
			 
			 setSquare(rectPointA);
			 setSquare(rectPointB);
			 setSquare(rectPointC);
			 setSquare(rectPointD);
		} catch (Exception e) {
			// A calibration that cannot be rebuilt is not used.
			init = false;
		}
	}

	/**
	 * Index order matches the putString calls in setOrigin: measured A to D x and y at 0 to 7,
	 * targets at 8 to 15.
	 */
	private String[] columns = { KEY_POINT_A_X, KEY_POINT_A_Y, KEY_POINT_B_X, KEY_POINT_B_Y, 
			KEY_POINT_C_X, KEY_POINT_C_Y, KEY_POINT_D_X, KEY_POINT_D_Y,
			KEY_ORIGIN_A_X, KEY_ORIGIN_A_Y, KEY_ORIGIN_B_X, KEY_ORIGIN_B_Y, 
			KEY_ORIGIN_C_X, KEY_ORIGIN_C_Y, KEY_ORIGIN_D_X, KEY_ORIGIN_D_Y};
	
	private static final String KEY_POINT_A_X = "POINT_A_X";
	private static final String KEY_POINT_A_Y = "POINT_A_Y";
	private static final String KEY_POINT_B_X = "POINT_B_X";
	private static final String KEY_POINT_B_Y = "POINT_B_Y";
	private static final String KEY_POINT_C_X = "POINT_C_X";
	private static final String KEY_POINT_C_Y = "POINT_C_Y";
	private static final String KEY_POINT_D_X = "POINT_D_X";
	private static final String KEY_POINT_D_Y = "POINT_D_Y";
	
	private static final String KEY_ORIGIN_A_X = "ORIGIN_A_X";
	private static final String KEY_ORIGIN_A_Y = "ORIGIN_A_Y";
	private static final String KEY_ORIGIN_B_X = "ORIGIN_B_X";
	private static final String KEY_ORIGIN_B_Y = "ORIGIN_B_Y";
	private static final String KEY_ORIGIN_C_X = "ORIGIN_C_X";
	private static final String KEY_ORIGIN_C_Y = "ORIGIN_C_Y";
	private static final String KEY_ORIGIN_D_X = "ORIGIN_D_X";
	private static final String KEY_ORIGIN_D_Y = "ORIGIN_D_Y";
	
	/**
	 * Static, so it is shared by every instance and read by isInitPoint without one.
	 */
	private static boolean init = false; 

	/*\
	 * 原始坐标点
	\*/
	private PointF originalPointA = new PointF(); // 左上原始点
	private PointF originalPointB = new PointF(); // 右上原始点
	private PointF originalPointC = new PointF(); // 右下原始点
	private PointF originalPointD = new PointF(); // 左下原始点

	/*\
	 * 基点（位移并旋转后的四个标定点）
	\*/
	private PointF rotationPoint = new PointF(); // 调整后的A点
	private PointF rotationPointFB = new PointF(); // 调整后的B点
	private PointF rotationPointFC = new PointF(); // 调整后的C点
	private PointF rotationPointFD = new PointF(); // 调整后的D点

	/*\
	 * 近似矩形点(交点法求出的标定后的矩形)
	\*/
	private PointF rectPointA = new PointF();
	private PointF rectPointB = new PointF();
	private PointF rectPointC = new PointF();
	private PointF rectPointD = new PointF();

	/*\
	 * 旋转角度（sin与cos）
	\*/
	private float sinR;// α弧度的sin
	private float cosR;// α弧度的cos

	/*\
	 * 边距
	\*/
	private float kx;// x轴向边距偏差
	private float ky;// y轴向边距偏差

	/*\
	 * 坐标轴(对边延长线的交点)
	\*/
	private PointF axisX;
	private PointF axisY;
	//初始化默认坐标轴OX,OY，对边平行时使用。
	private final PointF initAxisXPoint = new PointF(-Integer.MAX_VALUE, 0);
	private final PointF initAxisYPoint = new PointF(0, -Integer.MAX_VALUE);

	//这里赋默认坐标轴点。
	{
		axisX = initAxisXPoint;
		axisY = initAxisYPoint;
	}
	
	/**
	 * Only copies the targets; the calibration is not recomputed until setOrigin runs, which reads
	 * these copies.
	 */
	public void setNewOrigin(PointF pointA,PointF pointB,PointF pointC,PointF pointD) {
		originalPointA.set(pointA);
		originalPointB.set(pointB);
		originalPointC.set(pointC);
		originalPointD.set(pointD);
	}
	
	 /*\
	 * param: 标定时测得的四个点abcd
	 * 计算变换参数并保存
	\*/
	public void setOrigin(PointF pointA, PointF pointB, PointF pointC, PointF pointD) {
		try {
			// Any null intersection makes setRectOrigin throw, so the save below is skipped and
			// init is cleared.
			getParams(pointA, pointB, originalPointA, originalPointB);
			rotationPoint = setRotate(setMargin(pointA));
			rotationPointFB = setRotate(setMargin(pointB));
			rotationPointFC = setRotate(setMargin(pointC));
			rotationPointFD = setRotate(setMargin(pointD));
			
			getAxis();
			
			rectPointA = setRectOrigin(rotationPoint);
			rectPointB = setRectOrigin(rotationPointFB);
			rectPointC = setRectOrigin(rotationPointFC);
			rectPointD = setRectOrigin(rotationPointFD);
			 
			 setSquare(rectPointA);
			 setSquare(rectPointB);
			 setSquare(rectPointC);
			 setSquare(rectPointD);
			init = true;
			SharedPreferences sp = mContext.getSharedPreferences("OmniPointManager", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Floats are stored as decimal strings and read back with Float.parseFloat in the
			// constructor.
			editor.putString(columns[0], pointA.x + "");
			editor.putString(columns[1], pointA.y + "");
			editor.putString(columns[2], pointB.x + "");
			editor.putString(columns[3], pointB.y + "");
			editor.putString(columns[4], pointC.x + "");
			editor.putString(columns[5], pointC.y + "");
			editor.putString(columns[6], pointD.x + "");
			editor.putString(columns[7], pointD.y + "");
			editor.putString(columns[8], originalPointA.x + "");
			editor.putString(columns[9], originalPointA.y + "");
			editor.putString(columns[10], originalPointB.x + "");
			editor.putString(columns[11], originalPointB.y + "");
			editor.putString(columns[12], originalPointC.x + "");
			editor.putString(columns[13], originalPointC.y + "");
			editor.putString(columns[14], originalPointD.x + "");
			editor.putString(columns[15], originalPointD.y + "");
			editor.putString("init", init+"");
			// commit writes synchronously on the calling thread.
			editor.commit();
		} catch (Exception e) {
			// A calibration that fails is not used: the pen's points go unmapped.
			init = false;
		}
	}
	
	/*\
	 * param: 输入坐标点
	 * return: 标定后的点位
	\*/
	public PointF getPoint(PointF point) {
		// Applies the same offset and rotation as calibration, then setRect in place of
		// setRectOrigin. init is not checked here.
		PointF rotationP = setRotate(setMargin(point));
		PointF rectP = setRect(rotationP);
		return setSquare(rectP);
	}
	
	/**
	 * 方法：计算旋转角度与边距偏差
	 * 
	 * @param pointA
	 *            测得的A点
	 * @param pointB
	 *            测得的B点
	 * @param originalA
	 *            原始A点
	 * @param originalB
	 *            原始B点
	 */
	private void getParams(PointF pointA, PointF pointB, PointF originalA,
			PointF originalB) {
		// Each float goes through its decimal string, so the double equals the printed value
		// rather than the float's exact binary value.
		double dx1 = Double.valueOf(String.valueOf(pointA.x));
		double dy1 = Double.valueOf(String.valueOf(pointA.y));
		double dx2 = Double.valueOf(String.valueOf(pointB.x));
		double dy2 = Double.valueOf(String.valueOf(pointB.y));
		double dmx1 = Double.valueOf(String.valueOf(originalA.x));
		double dmy1 = Double.valueOf(String.valueOf(originalA.y));
		double dmx2 = Double.valueOf(String.valueOf(originalB.x));
		double dmy2 = Double.valueOf(String.valueOf(originalB.y));
		// atan2 takes the x difference first, so angles are measured from the y axis, and the
		// rotation is the measured direction of AB minus the target one. For example, targets
		// A(0,0), B(1,0) give 90 degrees and measured A(0,0), B(0,1) give 0, so mAT is -90 degrees
		// with sin -1 and cos 0.
		double tabAT = Math.atan2((dx2 - dx1), (dy2 - dy1));
		double disAT = Math.atan2(dmx2 - dmx1, dmy2 - dmy1);
		tabAT = Math.toDegrees(tabAT);
		disAT = Math.toDegrees(disAT);
		double mAT = (tabAT - disAT);

		mAT = Math.toRadians(mAT);
		double sr = Math.sin(mAT);
		double cr = Math.cos(mAT);
		sinR = (float) sr;
		cosR = (float) cr;
		// The offset comes from A only, so after setMargin the measured A lands exactly on the
		// target A.
		kx = pointA.x - originalA.x;
		ky = pointA.y - originalA.y;
	}

	/**
	 * 方法：线性对角旋转 ps：前，setMargin 位移 后，setRotate 旋转
	 * 
	 * @param point
	 *            变形后的点位
	 * @return 位移后的点位
	 */
	private PointF setMargin(PointF point) {
		PointF _point = new PointF();
		_point.x = point.x - kx;
		_point.y = point.y - ky;
		return _point;
	}

	/**
	 * 方法：线性对角旋转 ps：前，setMargin 位移 后，setRotate 旋转
	 * 
	 * @param point
	 *            变形后的点位
	 * @return 旋转后的点位
	 */
	private PointF setRotate(PointF point) {
		PointF _point = new PointF();
		// Rotates about the target A. Continuing the getParams example, a shifted point (0,1)
		// becomes x = 0*0 - 1*(-1) + 0 = 1 and y = 0*(-1) + 1*0 = 0, which is the target B.
		_point.x = (point.x - originalPointA.x) * cosR
				- (point.y - originalPointA.y) * sinR + originalPointA.x;
		_point.y = (point.x - originalPointA.x) * sinR
				+ (point.y - originalPointA.y) * cosR + originalPointA.y;
		return _point;
	}

	/**
	 * 方法：按交点比例校正点位
	 * 
	 * @param point
	 *            原始点位
	 * @return 限制后的点位
	 */
	private PointF setRectOrigin(PointF point) throws Exception {
		PointF pointE = new PointF();
		PointF pointF = new PointF();
		PointF pointG = new PointF();
		PointF pointH = new PointF();
		PointF _point = new PointF();

		// N and M lie on edges AB and DC along the line from axisY through the point. O and P lie
		// on edges AD and BC along the line from axisX through it.
		PointF pointN = getCP(rotationPoint, rotationPointFB, axisY, point);// get lineN
		PointF pointM = getCP(rotationPointFD, rotationPointFC, axisY, point);// get lineM
		PointF pointO = getCP(rotationPoint, rotationPointFD, axisX, point);// get lineO
		PointF pointP = getCP(rotationPointFB, rotationPointFC, axisX, point);// get lineP

		if (pointN == null || pointM == null || pointO == null
				|| pointP == null) {
			// A missing intersection aborts calibration; both callers catch this and clear init.
			throw new Exception();
		} else {
			// The x shift is the point's share of the way from N to M times their x difference.
			// getDisRate is unsigned, so that share is never negative.
			float getSE = pointN.x - pointM.x;
			_point.x = point.x + getDisRate(pointN, pointM, point) * getSE;
			getSE = pointO.y - pointP.y;
			_point.y = point.y + getDisRate(pointO, pointP, point) * getSE;
			return _point;
		}
	}

	/**
	 * 方法：按交点比例校正点位
	 * 
	 * @param point
	 *            原始点位
	 * @return 限制后的点位
	 */
	private PointF setRect(PointF point) {
		PointF pointE = new PointF();
		PointF pointF = new PointF();
		PointF pointG = new PointF();
		PointF pointH = new PointF();
		PointF _point = new PointF();

		PointF pointN = getCP(rotationPoint, rotationPointFB, axisY, point);
		PointF pointM = getCP(rotationPointFD, rotationPointFC, axisY, point);
		PointF pointO = getCP(rotationPoint, rotationPointFD, axisX, point);
		PointF pointP = getCP(rotationPointFB, rotationPointFC, axisX, point);

		// Same correction as setRectOrigin, applied to a live point against the stored rotated
		// corners and axes.
		float getSE = pointN.x - pointM.x;

		_point.x = point.x + getDisRate(pointN, pointM, point) * getSE;
		getSE = pointO.y - pointP.y;
		_point.y = point.y + getDisRate(pointO, pointP, point) * getSE;

		return _point;
	}

	/**
	 * 方法：按原始点ABCD的范围缩放点位
	 */
	private PointF setSquare(PointF point) {
		// Example: target A.x 0 and B.x 100, corrected A.x 10 and B.x 60, and point x 35 give 100
		// * 25 / 50 + 10 = 60. A zero corrected span divides by zero in float and yields Infinity
		// or NaN rather than throwing.
		float rangeY = originalPointD.y - originalPointA.y;
		float rectY = rectPointD.y - rectPointA.y;
		float PointRangeY = point.y - rectPointA.y;
		float rangeX = originalPointB.x - originalPointA.x;
		float rectX = rectPointB.x - rectPointA.x;
		float PointRangeX = point.x - rectPointA.x;
		PointF _point = new PointF();
		_point.x = (rangeX * PointRangeX / rectX) + rectPointA.x;
		_point.y = ((rangeY * PointRangeY) / rectY) + rectPointA.y;
		return _point;
	}

	private void getAxis() {
		// axisX is where the lines through AB and DC meet, axisY where AD and BC meet; a parallel
		// pair gives null and falls back to the far default.
		axisX = getCP(rotationPoint, rotationPointFB, rotationPointFC, rotationPointFD);
		if (axisX != null) {
		} else {
			axisX = initAxisXPoint;
		}
		axisY = getCP(rotationPoint, rotationPointFD, rotationPointFB, rotationPointFC);
		if (axisY != null) {
		} else {
			axisY = initAxisYPoint;
		}
	}

	/**
	 * 方法：获取点在线段上的位置比例
	 */
	private float getDisRate(PointF startPoint, PointF endPoint, PointF inPoint) {
		float _rate;
		// Distance from start to the point over the segment length. For example, N(0,0), M(0,10)
		// and point (0,4) give 0.4; a zero-length segment gives Infinity or NaN.
		double linedis = getDis(startPoint, endPoint);
		double PointFdis = getDis(startPoint, inPoint);
		_rate = (float) (PointFdis / linedis);
		return _rate;
	}

	/**
	 * 方法：取得两条直线的交点
	 */
	private PointF getCP(PointF pointA, PointF pointB, PointF pointC,
			PointF pointD) {
		// Each line is kept as slope and intercept, a and b for AB and c and d for CD; a vertical
		// line instead keeps its x in a or c and sets its flag. Example: (0,0)-(2,2) gives a=1,
		// b=0 and (0,2)-(2,0) gives c=-1, d=2, so the lines meet at x=(2-0)/(1+1)=1, y=1.
		boolean lineQisNonF = false;
		boolean lineRisNonF = false;
		float a = 0, b = 0, c = 0, d = 0;
		PointF _result = new PointF();
		float QdisX = pointA.x - pointB.x;
		float QdisY = pointA.y - pointB.y;
		if (QdisX != 0) {
			a = QdisY / QdisX;
		} else {
			lineQisNonF = true;
		}
		if (!lineQisNonF) {
			b = pointA.y - pointA.x * a;
		} else {
			a = pointA.x;
		}
		float RdisX = pointC.x - pointD.x;
		float RdisY = pointC.y - pointD.y;
		if (RdisX != 0) {
			c = RdisY / RdisX;
		} else {
			lineRisNonF = true;
		}
		if (!lineRisNonF) {
			d = pointD.y - pointD.x * c;
		} else {
			c = pointC.x;
		}

		// Null means no single intersection: both lines vertical, or both with equal slopes.
		if (lineQisNonF && lineRisNonF) {
			_result = null;
		} else if (!lineQisNonF && !lineRisNonF && a == c) {
			_result = null;
		} else if (lineQisNonF) {
			_result.x = a;
			_result.y = a * c + d;
		} else if (lineRisNonF) {
			_result.x = c;
			_result.y = a * c + b;
		} else {
			_result.x = (d - b) / (a - c);
			_result.y = _result.x * a + b;
		}
		return _result;
	}

	/**
	 * 方法：计算两点间距离
	 */
	private double getDis(PointF p1, PointF p2) {
		// The differences are squared in float before Math.sqrt widens the sum to double.
		float dx = Math.abs(p1.x - p2.x);
		float dy = Math.abs(p1.y - p2.y);
		return Math.sqrt((dx * dx) + (dy * dy));
	}
}
