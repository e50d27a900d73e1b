/*
 * The natives of com.obvirix.snapclap.BitmapUtils: decode a picture (file or bytes) and rotate
 * bitmaps, through android.graphics (BitmapFactory, Matrix, Bitmap.createBitmap, Canvas).
 * A reused bitmap and decode options are honoured where given.
 */
#include <jni.h>

static jobject rotate(JNIEnv *env, jobject src, jboolean flip, jint degrees, jobject reused)
{
	if (src == NULL || (degrees % 360 == 0 && !flip)) {
		return src;
	}
	jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass matrixClass = (*env)->FindClass(env, "android/graphics/Matrix");
	jint width = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
	jint height = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
	jobject matrix = (*env)->NewObject(env, matrixClass, (*env)->GetMethodID(env, matrixClass, "<init>", "()V"));
	if (flip) {
		(*env)->CallBooleanMethod(env, matrix, (*env)->GetMethodID(env, matrixClass, "postScale", "(FF)Z"), -1.0f, 1.0f);
	}
	(*env)->CallBooleanMethod(env, matrix, (*env)->GetMethodID(env, matrixClass, "postRotate", "(F)Z"), (jfloat) degrees);
	jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
			"(Landroid/graphics/Bitmap;IIIILandroid/graphics/Matrix;Z)Landroid/graphics/Bitmap;");
	jobject result = (*env)->CallStaticObjectMethod(env, bitmapClass, create, src, 0, 0, width, height, matrix, JNI_TRUE);
	if ((*env)->ExceptionCheck(env) || result == NULL || reused == NULL) {
		return result;
	}
	/* The reused bitmap takes the result when it is mutable and of the same size. */
	jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
	jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
	jboolean mutable = (*env)->CallBooleanMethod(env, reused, (*env)->GetMethodID(env, bitmapClass, "isMutable", "()Z"));
	if (!mutable || (*env)->CallIntMethod(env, reused, getWidth) != (*env)->CallIntMethod(env, result, getWidth)
			|| (*env)->CallIntMethod(env, reused, getHeight) != (*env)->CallIntMethod(env, result, getHeight)) {
		return result;
	}
	jclass canvasClass = (*env)->FindClass(env, "android/graphics/Canvas");
	jobject canvas = (*env)->NewObject(env, canvasClass,
			(*env)->GetMethodID(env, canvasClass, "<init>", "(Landroid/graphics/Bitmap;)V"), reused);
	(*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, canvasClass, "drawBitmap",
			"(Landroid/graphics/Bitmap;FFLandroid/graphics/Paint;)V"), result, 0.0f, 0.0f, NULL);
	return reused;
}

static void reuseInto(JNIEnv *env, jobject options, jobject bitmap)
{
	if (options != NULL && bitmap != NULL) {
		jclass optionsClass = (*env)->GetObjectClass(env, options);
		(*env)->SetObjectField(env, options, (*env)->GetFieldID(env, optionsClass, "inBitmap", "Landroid/graphics/Bitmap;"), bitmap);
	}
}

JNIEXPORT jobject JNICALL Java_com_obvirix_snapclap_BitmapUtils_rotateBitmap(JNIEnv *env, jclass cls,
		jobject original, jboolean isFlipped, jint degrees, jobject reusedBitmap)
{
	return rotate(env, original, isFlipped, degrees, reusedBitmap);
}

JNIEXPORT jobject JNICALL Java_com_obvirix_snapclap_BitmapUtils_rotateBitmapFileName(JNIEnv *env, jclass cls,
		jstring filename, jint degrees, jobject options, jobject bitmap)
{
	jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	reuseInto(env, options, bitmap);
	jobject decoded = (*env)->CallStaticObjectMethod(env, factory, (*env)->GetStaticMethodID(env, factory, "decodeFile",
			"(Ljava/lang/String;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;"), filename, options);
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	return rotate(env, decoded, JNI_FALSE, degrees, NULL);
}

JNIEXPORT jobject JNICALL Java_com_obvirix_snapclap_BitmapUtils_rotateBitmapBytes(JNIEnv *env, jclass cls,
		jbyteArray byteData, jint length, jint degrees, jobject options, jobject bitmap)
{
	jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	reuseInto(env, options, bitmap);
	jobject decoded = (*env)->CallStaticObjectMethod(env, factory, (*env)->GetStaticMethodID(env, factory, "decodeByteArray",
			"([BIILandroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;"), byteData, 0, length, options);
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	return rotate(env, decoded, JNI_FALSE, degrees, NULL);
}
