package tormelor.android.omniutilengine.usb;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Pooled pen event that holds one or more timed samples. Each sample is five floats: map X, map Y,
 * pen X, pen Y and pressure.
 */
public class PenEvent {
	public static final int ACTION_END = -1;
	public static final int ACTION_DOWN = 0x00;
	public static final int ACTION_UP = 0x01;
	public static final int ACTION_MOVE = 0x02;
	public static final int ACTION_CANCEL = 0x03;
	public static final int ACTION_NONE = 0x04;
	public static final int ACTION_HOVER = 0x05;

	public static final int ACTION_PREV_DOWN = 0x06; // 이전 포인터에 의해 ACTION_DOWN
														// 발생
	public static final int ACTION_NEXT_UP = 0x07; // 다음 포인터에 의해 ACTION_UP 발생

	/**
	 * Despite the name, this is the number of nanoseconds per millisecond. For example, a time of
	 * 5 ms is stored as 5,000,000.
	 */
	private static final long MS_PER_NS = 1000000;

	private Matrix matrix = new Matrix();

	/**
	 * Number of samples.
	 */
	private int mNumSamples;

	/**
	 * Sample data storage. There are NUM_SAMPLE_DATA entries per sample. Each entry represents one of the pointer coordinates
	 * sampled at that time. To access, use {@link #SAMPLE_MAP_X}, {@link #SAMPLE_MAP_Y}, {@link #SAMPLE_PEN_X},
	 * {@link #SAMPLE_PEN_Y} and {@link #SAMPLE_PRESSURE}.
	 */
	private float[] mDataSamples;

	/**
	 * Map x
	 */
	private static final int SAMPLE_MAP_X = 0;

	/**
	 * Map y
	 */
	private static final int SAMPLE_MAP_Y = 1;

	/**
	 * Pen x
	 */
	private static final int SAMPLE_PEN_X = 2;

	/**
	 * Pen y
	 */
	private static final int SAMPLE_PEN_Y = 3;

	/**
	 * Pressure index
	 */
	private static final int SAMPLE_PRESSURE = 4;

	/**
	 * Number of entries per sample: map X, map Y, pen X, pen Y and pressure.
	 */
	private static final int NUM_SAMPLE_DATA = 5;

	/**
	 * Offset added to the stored x and y coordinates of every sample.
	 */
	private float mXOffset;
	private float mYOffset;

	/**
	 * The time of each sample, in nanoseconds.
	 */
	private long[] mEventTimeNanoSamples;

	/**
	 * The current number of pointers.
	 */
	private int mNumPointers;

	/**
	 * Time of the initial DOWN event, in nanoseconds.
	 */
	private long mDownTimeNano;

	/**
	 * Last action.
	 */
	private int mAction;

	/**
	 * Next recycled event in the pool.
	 */
	private PenEvent mNext;

	/**
	 * Sample s of pointer p starts at (s * mNumPointers + p) * NUM_SAMPLE_DATA. With one pointer,
	 * the third sample starts at index 10.
	 */
	private int mLastDataSampleIndex; // the index of the start of the current
										// sample in mDataSamples

	private int mLastEventTimeNanoSampleIndex; // the index of the current
												// sample in
	// mEventTimeNanoSamples

	// Pooling stuff.
	private static final int MAX_RECYCLED = 10;
	private static final int BASE_AVAIL_SAMPLES = 8;

	/**
	 * Guards gRecyclerTop and gRecyclerUsed. The pool is a stack linked through mNext and holds at
	 * most MAX_RECYCLED events.
	 */
	private static Object gRecyclerLock = new Object();
	private static int gRecyclerUsed = 0;
	private static PenEvent gRecyclerTop = null;

	private static final boolean TRACK_RECYCLED_LOCATION = false;

	private RuntimeException mRecycledLocation;
	private boolean mRecycled;

	private PenEvent(int maxSamples) {
		mDataSamples = new float[NUM_SAMPLE_DATA * maxSamples];
		mEventTimeNanoSamples = new long[maxSamples];
	}

	private static PenEvent obtain(final int maxSamples) {
		PenEvent ev = null;
		synchronized (gRecyclerLock) {
			// An empty pool gives a fresh event with room for at least BASE_AVAIL_SAMPLES samples.
			// A pooled event keeps its arrays, which are reallocated only if they are too small.
			if (gRecyclerTop == null) {
				// Completely new instance.
				int numSamples = maxSamples < BASE_AVAIL_SAMPLES ? BASE_AVAIL_SAMPLES : maxSamples;
				ev = new PenEvent(numSamples);
				return ev;
			}
			ev = gRecyclerTop;
			gRecyclerTop = ev.mNext;
			gRecyclerUsed -= 1;
		}
		// Only the pool state is reset here. The public obtain sets the action, offsets, counts
		// and indexes, so any other caller must set them too.
		ev.mRecycledLocation = null;
		ev.mRecycled = false;
		ev.mNext = null;

		// Reinitialize arrays.
		if (ev.mEventTimeNanoSamples.length < maxSamples) {
			ev.mEventTimeNanoSamples = new long[maxSamples];
		}

		final int numDataSamplesRequired = maxSamples * PenEvent.NUM_SAMPLE_DATA;
		if (ev.mDataSamples.length < numDataSamplesRequired) {
			ev.mDataSamples = new float[numDataSamplesRequired];
		}

		return ev;
	}

	/**
	 * Create a new PenEvent object.
	 *
	 * @param downTime The time (in ms) at which the pen originally went down.
	 * @param eventTime The time (in ms) of this event.
	 * @param action One of ACTION_DOWN, ACTION_UP, ACTION_MOVE, ACTION_PREV_DOWN, ACTION_NEXT_UP or ACTION_CANCEL.
	 * @param mappedX the pen x in screen coordinates
	 * @param mappedY the pen y in screen coordinates
	 * @param originalX the pen x in pen-event coordinates
	 * @param originalY the pen y in pen-event coordinates
	 * @param pressure pen pressure
	 * @return An event object with all information filled out.
	 */
	public static PenEvent obtain(long downTime, long eventTime, int action, float mappedX, float mappedY, float originalX,
			float originalY, float pressure) {
		final PenEvent ev = PenEvent.obtain(1);
		ev.mDownTimeNano = downTime * MS_PER_NS;
		ev.mAction = action;
		// The offsets are cleared before the coordinates are written, because
		// setPointerCoordsAtSampleIndex subtracts the current offsets.
		ev.mXOffset = ev.mYOffset = 0.f;
		ev.mNumPointers = 1;
		ev.mNumSamples = 1;
		ev.mLastDataSampleIndex = 0;
		ev.mLastEventTimeNanoSampleIndex = 0;

		ev.mEventTimeNanoSamples[ev.mLastEventTimeNanoSampleIndex] = eventTime * MS_PER_NS;
		ev.setPointerCoordsAtSampleIndex(ev.mLastDataSampleIndex, mappedX, mappedY, originalX, originalY, pressure);
		return ev;
	}

	/**
	 * Create a new PenEvent from a MotionEvent, including its historical samples.
	 *
	 * @param event The MotionEvent to copy.
	 * @return An event object with all information filled out.
	 */
	public static PenEvent obtain(MotionEvent event) {
		PenEvent penEvent;
		int hNum = event.getHistorySize();
		// No history
		if (hNum == 0) {
			penEvent = obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getX(), event.getY(),
					event.getX(), event.getY(), event.getPressure());
			// With history
		} else {
			// The oldest historical sample becomes the base sample, followed by the remaining
			// history and then the current position. The result has hNum history samples, the same
			// as the source. Map and pen coordinates both take the MotionEvent's X and Y.
			penEvent = obtain(event.getDownTime(), event.getHistoricalEventTime(0), event.getAction(),
					event.getHistoricalX(0), event.getHistoricalY(0), event.getHistoricalX(0), event.getHistoricalY(0),
					event.getHistoricalPressure(0));

			for (int i = 1; i < hNum; i++) {
				penEvent.addBatch(event.getHistoricalEventTime(i), event.getHistoricalX(i), event.getHistoricalY(i),
						event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalPressure(i));
			}

			penEvent.addBatch(event.getEventTime(), event.getX(), event.getY(), event.getX(), event.getY(),
					event.getPressure());
		}

		return penEvent;
	}

	/**
	 * Recycle the PenEvent.
	 *
	 * @hide
	 */
	public final void recycle() {
		// A second recycle throws. When the pool already holds MAX_RECYCLED events, this one is
		// not kept but is still marked recycled.
		if (mRecycled) {
			throw new RuntimeException(toString() + " recycled twice!");
		}
		mRecycled = true;

		synchronized (gRecyclerLock) {
			if (gRecyclerUsed < MAX_RECYCLED) {
				gRecyclerUsed++;
				mNumSamples = 0;
				mNext = gRecyclerTop;
				gRecyclerTop = this;
			}
		}
	}

	/**
	 * Applies a scale to all current datasamples.
	 *
	 * @param scale The scale to apply.
	 */
	public final void scale(float scale) {
		// Only the offsets and the map X and Y values are scaled. Pen X, pen Y and pressure stay
		// unchanged.
		mXOffset *= scale;
		mYOffset *= scale;
		final float[] dataSamples = mDataSamples;
		final int pointerCount = mNumPointers;
		final int pending = mNumSamples;
		final int luSample = pending * pointerCount * NUM_SAMPLE_DATA;
		for (int i = 0; i < luSample; i += NUM_SAMPLE_DATA) {
			dataSamples[i + SAMPLE_MAP_X] *= scale;
			dataSamples[i + SAMPLE_MAP_Y] *= scale;
		}
	}

	/**
	 * Returns the action of this event, such as {@link #ACTION_DOWN} or {@link #ACTION_MOVE}.
	 */
	public final int getAction() {
		return mAction;
	}

	/**
	 * Returns the time (in ms) of the initial down event.
	 */
	public final long getDownTime() {
		return mDownTimeNano / MS_PER_NS;
	}

	/**
	 * Returns the time (in ms) when this specific event was generated.
	 */
	public final long getEventTime() {
		return mEventTimeNanoSamples[mLastEventTimeNanoSampleIndex] / MS_PER_NS;
	}

	/**
	 * Returns the map point of the current event transformed by the matrix set with {@link #transform(Matrix)}.
	 *
	 * @return The transformed point.
	 */
	public final PointF getTransformedPoint() {
		// The matrix is the identity until transform() is called. Indexes 0 and 1 of the result
		// are X and Y.
		float transformed[] = { getX(), getY() };
		matrix.mapPoints(transformed);
		return new PointF(transformed[SAMPLE_MAP_X], transformed[SAMPLE_MAP_Y]);
	}

	/**
	 * Returns the map point of the given pointer transformed by the matrix set with {@link #transform(Matrix)}.
	 *
	 * @param pointerIndex The pointer index.
	 * @return The transformed point.
	 */
	public final PointF getTransformedPoint(int pointerIndex) {
		float transformed[] = { getX(pointerIndex), getY(pointerIndex) };
		matrix.mapPoints(transformed);
		return new PointF(transformed[SAMPLE_MAP_X], transformed[SAMPLE_MAP_Y]);
	}

	// Methods that get information from the first pointer

	/**
	 * {@hide} Returns the map x coordinate from the current event.
	 */
	public final float getX() {
		// Coordinates are stored with the offset at write time already subtracted, and the current
		// offset is added back on read. For example, with an offset of 10, writing 50 stores 40
		// and reads back 50. After offsetLocation(5), the same read gives 55.
		return mDataSamples[mLastDataSampleIndex + SAMPLE_MAP_X] + mXOffset;
	}

	/**
	 * {@hide} Returns the map y coordinate from the current event.
	 */
	public final float getY() {
		return mDataSamples[mLastDataSampleIndex + SAMPLE_MAP_Y] + mYOffset;
	}

	/**
	 * Returns the x coordinate from the current event.
	 */
	public final float getPenX() {
		return mDataSamples[mLastDataSampleIndex + SAMPLE_PEN_X] + mXOffset;
	}

	/**
	 * Returns the y coordinate from the current event.
	 */
	public final float getPenY() {
		return mDataSamples[mLastDataSampleIndex + SAMPLE_PEN_Y] + mYOffset;
	}

	/**
	 * Returns the pressure from the current event.
	 */
	public final float getPressure() {
		return mDataSamples[mLastDataSampleIndex + SAMPLE_PRESSURE];
	}

	// Methods that get information from the specified pointer

	/**
	 * {@hide} Returns the map x coordinate of the pointer.
	 */
	public final float getX(int pointerIndex) {
		return mDataSamples[mLastDataSampleIndex + pointerIndex * NUM_SAMPLE_DATA + SAMPLE_MAP_X] + mXOffset;
	}

	/**
	 * {@hide} Returns the map y coordinate of the pointer.
	 */
	public final float getY(int pointerIndex) {
		return mDataSamples[mLastDataSampleIndex + pointerIndex * NUM_SAMPLE_DATA + SAMPLE_MAP_Y] + mYOffset;
	}

	/**
	 * Returns the x coordinate of the pointer.
	 */
	public final float getPenX(int pointerIndex) {
		return mDataSamples[mLastDataSampleIndex + pointerIndex * NUM_SAMPLE_DATA + SAMPLE_PEN_X] + mXOffset;
	}

	/**
	 * Returns the y coordinate of the pointer.
	 */
	public final float getPenY(int pointerIndex) {
		return mDataSamples[mLastDataSampleIndex + pointerIndex * NUM_SAMPLE_DATA + SAMPLE_PEN_Y] + mYOffset;
	}

	// Methods to support history

	/**
	 * Returns the number of historical pos values recorded.
	 */
	public final int getHistorySize() {
		// The current sample's index is the number of earlier samples. An event with three samples
		// reports a history of two.
		return mLastEventTimeNanoSampleIndex;
	}

	/**
	 * Returns the time (in ms) that a historical pos occurred.
	 */
	public final long getHistoricalEventTime(int pos) {
		return mEventTimeNanoSamples[pos] / MS_PER_NS;
	}

	/**
	 * {@hide} Returns a historical map x coordinate.
	 */
	public final float getHistoricalX(int pos) {
		return mDataSamples[pos * mNumPointers * NUM_SAMPLE_DATA + SAMPLE_MAP_X] + mXOffset;
	}

	public final float getHistoricalPressure(int pos) {
		return mDataSamples[pos * mNumPointers * NUM_SAMPLE_DATA + SAMPLE_PRESSURE];
	}

	/**
	 * {@hide} Returns a historical map y coordinate.
	 */
	public final float getHistoricalY(int pos) {
		return mDataSamples[pos * mNumPointers * NUM_SAMPLE_DATA + SAMPLE_MAP_Y] + mYOffset;
	}

	/**
	 * Set data sample
	 */
	public void setHistoricalPoint(int pos, float x, float y) {
		// Subtracting the current offset keeps getHistoricalX and getHistoricalY returning exactly
		// x and y.
		mDataSamples[pos * mNumPointers * NUM_SAMPLE_DATA + SAMPLE_MAP_X] = x - mXOffset;
		mDataSamples[pos * mNumPointers * NUM_SAMPLE_DATA + SAMPLE_MAP_Y] = y - mYOffset;
	}

	/**
	 * Reserves storage for one more sample, growing the arrays when needed.
	 */
	private final void incrementNumSamplesAndReserveStorage(final int spaceRequired) {
		//1. add 1 to total sample counter:
		// if adding sample needs an allocation:
		// check sample counter check remaining storage space
		if (mNumSamples == mEventTimeNanoSamples.length) {
			// grow the array
			final long[] arr = new long[mNumSamples + BASE_AVAIL_SAMPLES];
			// The time array grows by BASE_AVAIL_SAMPLES slots once every slot is used.
			System.arraycopy(mEventTimeNanoSamples, 0, arr, 0, mNumSamples);
			mEventTimeNanoSamples = arr;
		}
		// The new sample starts right after the current one. The data array grows by room for
		// BASE_AVAIL_SAMPLES more samples. For example, a length of 40 with the current sample at
		// 35 gives index 40, and since 45 is more than 40 the array grows to 80.
		final int index = mLastDataSampleIndex + spaceRequired;
		// if adding sample needs an allocation:
		// check data remaining storage space
		if (index + spaceRequired > mDataSamples.length) {
			// grow the array
			final float[] arr = new float[index + (spaceRequired * BASE_AVAIL_SAMPLES)];
			System.arraycopy(mDataSamples, 0, arr, 0, index);
			mDataSamples = arr;
		}
		//2. Initialize the last data sample index and the last event time sample index
		mLastEventTimeNanoSampleIndex = mNumSamples;
		mLastDataSampleIndex = index;
		//3. increment the sample #
		mNumSamples++;
	}

	/**
	 * Adjust this event's location.
	 *
	 * @param deltaX Amount to add to the x coordinate of the event.
	 * @param deltaY Amount to add to the y coordinate of the event.
	 */
	public final void offsetLocation(float deltaX, float deltaY) {
		mXOffset += deltaX;
		mYOffset += deltaY;
	}

	/**
	 * Add a new pen sample to the event.
	 * @param eventTime event timestamp
	 * @param mappedX the pen x in screen coordinates
	 * @param mappedY the pen y in screen coordinates
	 * @param origX the pen x in pen-event coordinates
	 * @param origY the pen y in pen-event coordinates
	 * @param pressure pen pressure
	 */
	public final void addBatch(long eventTime, float mappedX, float mappedY, float origX, float origY, float pressure) {
		incrementNumSamplesAndReserveStorage(PenEvent.NUM_SAMPLE_DATA);
		mEventTimeNanoSamples[mLastEventTimeNanoSampleIndex] = (long)eventTime * MS_PER_NS;
		setPointerCoordsAtSampleIndex(mLastDataSampleIndex, mappedX, mappedY, origX, origY, pressure);
	}

	private final void setPointerCoordsAtSampleIndex(int index, float mappedX, float mappedY, float origX, float origY,
			float pressure) {
		float[] samples = mDataSamples;

		samples[index + PenEvent.SAMPLE_MAP_X] = mappedX - mXOffset;
		samples[index + PenEvent.SAMPLE_MAP_Y] = mappedY - mYOffset;
		samples[index + PenEvent.SAMPLE_PEN_X] = origX - mXOffset;
		samples[index + PenEvent.SAMPLE_PEN_Y] = origY - mYOffset;
		samples[index + PenEvent.SAMPLE_PRESSURE] = pressure;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("action : ").append(getActionToString()).append(", x : ").append(getX()).append(", y : ")
				.append(getY());
		return builder.toString();
	}

	/**
	 * Android OS에서 사용되는 MotionEvent로 변환하여 돌려줌
	 * @param offsetX	PenEvent에서 MotionEvent로 변환될때, MotionEvent -> X + offsetX
	 * @param offsetY	PenEvent에서 MotionEvent로 변환될때, MotionEvent -> Y + offsetY
	 * @return			MotionEvent
	 */
	public MotionEvent convertMotionEvent(float offsetX, float offsetY) {
		MotionEvent event;
		int hNum = getHistorySize();

		// No history
		if (hNum == 0) {
			// Pressure and size are fixed at 1.0, so the stored pressure is not carried over. Meta
			// state, precision, device id and edge flags are all zero.
			event = MotionEvent.obtain(getDownTime(), getEventTime(), getAction(), getX() + offsetX, getY() + offsetY, 1.0f,
					1.0f, 0, 0.0f, 0.0f, 0, 0);

			// With history
		} else {
			event = MotionEvent.obtain(getDownTime(), getHistoricalEventTime(0), getAction(), getHistoricalX(0) + offsetX,
					getHistoricalY(0) + offsetY, 1.0f, 1.0f, 0, 0.0f, 0.0f, 0, 0);

			for (int i = 1; i < hNum; i++) { // Starts from 1
				// History is replayed in order and the current sample is added last, which
				// reverses the layout built by obtain(MotionEvent).
				event.addBatch(getHistoricalEventTime(i), getHistoricalX(i) + offsetX, getHistoricalY(i) + offsetY, 1.0f, 1.0f,
						0);
			}

			event.addBatch(getEventTime(), getX() + offsetX, getY() + offsetY, 1.0f, 1.0f, 0);
		}
		// Set Source
		event.setSource(InputDevice.SOURCE_STYLUS);

		return event;
	}

	public void transform(Matrix matrix) {
		// The values are copied, so later changes to the argument do not affect this event.
		this.matrix.set(matrix);
	}

	/**
	 * ACTION_DOWN, ACTION_UP ...과 같이 현재 pen의 상태를 돌려줌
	 * @return pen action 상태
	 */
	private String getActionToString() {
		int taskAction = getAction();
		String result = null;

		switch (taskAction) {
		case PenEvent.ACTION_DOWN:
			result = "ACTION_DOWN";
			break;
		case PenEvent.ACTION_UP:
			result = "ACTION_UP";
			break;
		case PenEvent.ACTION_MOVE:
			result = "ACTION_MOVE";
			break;
		case PenEvent.ACTION_CANCEL:
			result = "ACTION_CANCEL";
			break;
		case PenEvent.ACTION_END:
			result = "ACTION_END";
			break;
		case PenEvent.ACTION_HOVER:
			result = "ACTION_HOVER";
			break;
		case PenEvent.ACTION_NONE:
			result = "ACTION_NONE";
			break;
		case PenEvent.ACTION_NEXT_UP:
			result = "ACTION_NEXT_UP";
			break;
		case PenEvent.ACTION_PREV_DOWN:
			result = "ACTION_PREV_DOWN";
			break;
		}
		// Any action outside the listed constants gives null, which toString prints as "null".
		return result;
	}
}
