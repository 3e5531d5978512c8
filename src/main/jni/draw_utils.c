/*
 * Native part of tormelor.android.omniutilengine.draw.DrawUtils: drawCircle fills a circle of the
 * given colour on the bitmap, through android.graphics.Canvas.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_tormelor_android_omniutilengine_draw_DrawUtils_drawCircle(JNIEnv *env,
		jclass clazz, jobject srcBitmap, jfloat posX, jfloat posY, jobject maskingPaint,
		jfloat penSize, jint drawPenType)
{
	jclass canvasClass = (*env)->FindClass(env, "android/graphics/Canvas");
	jclass paintClass = (*env)->FindClass(env, "android/graphics/Paint");
	jobject canvas = (*env)->NewObject(env, canvasClass,
			(*env)->GetMethodID(env, canvasClass, "<init>", "(Landroid/graphics/Bitmap;)V"), srcBitmap);
	/* Paint.ANTI_ALIAS_FLAG; drawPenType carries the pen's ARGB colour */
	jobject paint = (*env)->NewObject(env, paintClass,
			(*env)->GetMethodID(env, paintClass, "<init>", "(I)V"), 1);
	(*env)->CallVoidMethod(env, paint, (*env)->GetMethodID(env, paintClass, "setColor", "(I)V"), drawPenType);
	(*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, canvasClass, "drawCircle",
			"(FFFLandroid/graphics/Paint;)V"), posX, posY, penSize, paint);
	(*env)->DeleteLocalRef(env, paint);
	(*env)->DeleteLocalRef(env, canvas);
}
