// Native side of OpenCV.java: camera frame conversion, marker detection with its pose, OBJ loading.
// The library keeps one source image, one found marker and one loaded model between calls.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <cmath>
#include <cstdio>
#include <vector>

using namespace cv;

static Mat source;                  // grey copy of the last frame
static int coordX, coordY, angle, coordScale;
static int pts[14];
static std::vector<float> vertices, normals, textures;
static std::vector<short> faceVertices, faceNormals, faceTextures;

#define NATIVE(type, name) extern "C" JNIEXPORT type JNICALL Java_com_Vallenex_AltenAR_OpenCV_##name

// NV21 (luma, then V,U pairs at half resolution) to one opaque RGBA pixel an int, red first in memory.
NATIVE(void, yuv420sp2rgb)(JNIEnv *env, jobject, jbyteArray yuv, jintArray rgb, jint width, jint height) {
	if (yuv == NULL || rgb == NULL || env->GetArrayLength(yuv) < width * height * 3 / 2
			|| env->GetArrayLength(rgb) < width * height) return;
	jbyte *in = env->GetByteArrayElements(yuv, NULL);
	jint *out = env->GetIntArrayElements(rgb, NULL);
	Mat nv21(height * 3 / 2, width, CV_8UC1, in);
	Mat rgba(height, width, CV_8UC4, out);
	cvtColor(nv21, rgba, COLOR_YUV2RGBA_NV21);
	env->ReleaseIntArrayElements(rgb, out, 0);
	env->ReleaseByteArrayElements(yuv, in, JNI_ABORT);
}

NATIVE(jboolean, setSourceImage)(JNIEnv *env, jobject, jintArray pixels, jint width, jint height) {
	if (pixels == NULL || width <= 0 || height <= 0 || env->GetArrayLength(pixels) < width * height) return false;
	jint *in = env->GetIntArrayElements(pixels, NULL);
	cvtColor(Mat(height, width, CV_8UC4, in), source, COLOR_RGBA2GRAY);
	env->ReleaseIntArrayElements(pixels, in, JNI_ABORT);
	return true;
}

static double dist(Point2f a, Point2f b) { return std::hypot(a.x - b.x, a.y - b.y); }

// Keeps the pose of a marker whose corners q are in its pattern's order: top-left, top-right,
// bottom-right, bottom-left.
static void keepPose(const Point2f q[4]) {
	double side[4];  // top, right, bottom, left
	for (int i = 0; i < 4; i++) {
		side[i] = dist(q[i], q[(i + 1) % 4]);
		pts[2 * i] = cvRound(q[i].x);
		pts[2 * i + 1] = cvRound(q[i].y);
		pts[8 + i] = cvRound(side[i]);
	}
	double top = side[0], right = side[1], left = side[3];
	coordX = cvRound((q[0].x + q[1].x + q[2].x + q[3].x) / 4);
	coordY = cvRound((q[0].y + q[1].y + q[2].y + q[3].y) / 4);
	coordScale = cvRound((side[0] + side[1] + side[2] + side[3]) / 4);
	angle = cvRound(std::atan2(q[1].y - q[0].y, q[1].x - q[0].x) * 180 / CV_PI);
	pts[12] = cvRound(100 * left / (left + right));
	Point2f a = q[1] - q[0], b = q[3] - q[0];
	pts[13] = cvRound(std::acos((a.x * b.x + a.y * b.y) / (top * left)) * 180 / CV_PI);
}

// A marker is a 6 by 6 grid: a dark border one cell wide around 4 by 4 cells of 0xff or 0.
NATIVE(jboolean, findContours2)(JNIEnv *env, jobject, jint c_WidthH, jint c_WidthL, jintArray c_Color) {
	if (source.empty() || c_Color == NULL || env->GetArrayLength(c_Color) < 16) return false;
	jint pattern[16];
	env->GetIntArrayRegion(c_Color, 0, 16, pattern);
	Mat binary;
	threshold(source, binary, 0, 255, THRESH_BINARY_INV | THRESH_OTSU);
	std::vector<std::vector<Point> > contours;
	findContours(binary, contours, RETR_LIST, CHAIN_APPROX_SIMPLE);
	Point2f square[4] = {Point2f(0, 0), Point2f(c_WidthH, 0), Point2f(c_WidthH, c_WidthL), Point2f(0, c_WidthL)};
	for (size_t k = 0; k < contours.size(); k++) {
		std::vector<Point> quad;
		approxPolyDP(contours[k], quad, arcLength(contours[k], true) * 0.03, true);
		// 6 cells a side need at least a few pixels each to be read
		if (quad.size() != 4 || !isContourConvex(quad) || contourArea(quad) < 400) continue;
		Point2f p[4];
		for (int i = 0; i < 4; i++) p[i] = quad[i];
		if ((p[1] - p[0]).cross(p[2] - p[0]) < 0) std::swap(p[1], p[3]);  // clockwise on screen
		Mat warped;
		warpPerspective(source, warped, getPerspectiveTransform(p, square), Size(c_WidthH, c_WidthL));
		threshold(warped, warped, 0, 255, THRESH_BINARY | THRESH_OTSU);
		int cells[6][6];
		bool border = true;
		for (int r = 0; r < 6; r++)
			for (int c = 0; c < 6; c++) {
				Rect cell(c * c_WidthH / 6 + c_WidthH / 24, r * c_WidthL / 6 + c_WidthL / 24, c_WidthH / 12, c_WidthL / 12);
				cells[r][c] = mean(warped(cell))[0] > 127 ? 0xff : 0;
				if ((r == 0 || c == 0 || r == 5 || c == 5) && cells[r][c]) border = false;
			}
		if (!border) continue;
		// turn t: the pattern's top-left cell stands at the read grid's corner t, clockwise from top-left
		for (int t = 0; t < 4; t++) {
			bool same = true;
			for (int i = 0; i < 16 && same; i++) {
				int r = i / 4, c = i % 4, rr = r, cc = c;
				for (int n = 0; n < t; n++) { int s = rr; rr = cc; cc = 3 - s; }
				same = cells[rr + 1][cc + 1] == pattern[i];
			}
			if (same) {
				Point2f q[4];
				for (int i = 0; i < 4; i++) q[i] = p[(i + t) % 4];
				keepPose(q);
				return true;
			}
		}
	}
	return false;
}

NATIVE(jint, CoordX)(JNIEnv *, jobject) { return coordX; }
NATIVE(jint, CoordY)(JNIEnv *, jobject) { return coordY; }
NATIVE(jint, Angle)(JNIEnv *, jobject) { return angle; }
NATIVE(jint, CoordScale)(JNIEnv *, jobject) { return coordScale; }
NATIVE(jint, Pts)(JNIEnv *, jobject, jint i) { return i >= 0 && i < 14 ? pts[i] : 0; }

static void clearModel() {
	vertices.clear(); normals.clear(); textures.clear();
	faceVertices.clear(); faceNormals.clear(); faceTextures.clear();
}

NATIVE(void, flush)(JNIEnv *, jobject) { clearModel(); }

// Wavefront OBJ: v x y z, vt u v, vn x y z, f v/vt/vn ...; face indices are kept zero-based.
NATIVE(jboolean, LoadObj)(JNIEnv *env, jobject, jstring filename) {
	const char *name = env->GetStringUTFChars(filename, NULL);
	FILE *file = fopen(name, "r");
	env->ReleaseStringUTFChars(filename, name);
	if (file == NULL) return false;
	clearModel();
	char line[512];
	while (fgets(line, sizeof line, file)) {
		float x, y, z;
		if (sscanf(line, "v %f %f %f", &x, &y, &z) == 3) { vertices.push_back(x); vertices.push_back(y); vertices.push_back(z); }
		else if (sscanf(line, "vt %f %f", &x, &y) == 2) { textures.push_back(x); textures.push_back(y); }
		else if (sscanf(line, "vn %f %f %f", &x, &y, &z) == 3) { normals.push_back(x); normals.push_back(y); normals.push_back(z); }
		else if (line[0] == 'f' && line[1] == ' ') {
			int v, t, n, used;
			for (char *c = line + 1; sscanf(c, " %d/%d/%d%n", &v, &t, &n, &used) == 3; c += used) {
				faceVertices.push_back(v - 1); faceTextures.push_back(t - 1); faceNormals.push_back(n - 1);
			}
		}
	}
	fclose(file);
	return true;
}

template <typename T> static T at(const std::vector<T> &list, jint i) { return i >= 0 && (size_t) i < list.size() ? list[i] : 0; }
NATIVE(jfloat, ListVertice)(JNIEnv *, jobject, jint x) { return at(vertices, x); }
NATIVE(jfloat, ListNorm)(JNIEnv *, jobject, jint x) { return at(normals, x); }
NATIVE(jfloat, ListText)(JNIEnv *, jobject, jint x) { return at(textures, x); }
NATIVE(jshort, ListFaceVertice)(JNIEnv *, jobject, jint x) { return at(faceVertices, x); }
NATIVE(jshort, ListFaceNorm)(JNIEnv *, jobject, jint x) { return at(faceNormals, x); }
NATIVE(jshort, ListFaceText)(JNIEnv *, jobject, jint x) { return at(faceTextures, x); }
