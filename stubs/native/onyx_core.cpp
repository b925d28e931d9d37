/*
 * Stand-in for the native Onyx core (libonyx-java-jni.so), whose Java side is
 * com.talretor.onyx.coreJNI. The real core cannot be had; this library implements every native that
 * coreJNI declares with plain image operations on Debian's OpenCV (the same OpenCV that the Java
 * side loads, so a Java Mat's native address is a cv::Mat* here). Every result is computed from its
 * inputs:
 * - findFinger: the largest bright region, its tip (the contour point farthest from where the
 *   region meets the image border) and its fill of a rectangle;
 * - focusMeasure and the preprocessing's focus value: sharpness (variance of the Laplacian);
 * - preprocessFingerprint: contrast equalisation and a band-pass; enhanceFingerprint: a Gabor
 *   filter bank and a ridge mask; segmentFinger: the finger's mask and the masked image;
 * - computeNfiq: 1 (best) to 5 from the share and clarity of ridge blocks, or 6 when no block of
 *   the image holds ridges, so that nothing could be measured;
 * - templates: the block orientation field of the image (ISO templates add an ISO-style header);
 *   verify and identify: the agreement of two fields under small shifts;
 * - the "WSQ" pair: a header and a lossless PNG payload, so that decoding gives the image back;
 * - yuvCamera2ToYuvOcv: Camera2 YUV_420_888 planes repacked as I420.
 */
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <cmath>
#include <cstdint>
#include <cstdlib>
#include <cstring>
#include <stdexcept>
#include <string>
#include <vector>

namespace {

const int LEFT_THUMB = 0;
const int UNKNOWN_FINGER = LEFT_THUMB + 10;
const int GRID = 16;
const char PAYLOAD_MAGIC[] = {'O', 'T', 'P', 'L'};
const int ISO_HEADER_SIZE = 14;

struct Finger {
    bool valid = false;
    std::vector<cv::Point> contour;
    cv::Mat mask;
    cv::Point2d tip = cv::Point2d(-1, -1);
    cv::Point2d base = cv::Point2d(-1, -1);
};

struct FillProperties {
    double heightRatio = 0;
    double overlapRatio = 0;
};

struct NfiqMetrics {
    int nfiqScore = 0;
    float mlpScore = 0;
};

struct MatchResult {
    int index = -1;
    float score = 0;
};

struct FingerprintTemplate {
    std::vector<uchar> data;
    int quality = 0;
    int fingerLocation = UNKNOWN_FINGER;
    int nfiqScore = 0;
    std::string customId;
};

struct JavaError : std::runtime_error {
    const char* javaClass;
    JavaError(const char* javaClass, const std::string& message) : std::runtime_error(message), javaClass(javaClass) {}
};

// ---------------------------------------------------------------- JNI helpers

void throwJava(JNIEnv* env, const char* javaClass, const char* message) {
    if (!env->ExceptionCheck()) {
        env->ThrowNew(env->FindClass(javaClass), message);
    }
}

template <typename T>
T* ptr(jlong address) {
    if (address == 0) {
        throw JavaError("java/lang/NullPointerException", "null native object");
    }
    return reinterpret_cast<T*>(address);
}

cv::Mat& mat(jlong address) { return *ptr<cv::Mat>(address); }

template <typename T>
jlong address(T* object) { return reinterpret_cast<jlong>(object); }

std::vector<uchar> bytesFromJava(JNIEnv* env, jbyteArray array) {
    if (array == nullptr) {
        throw JavaError("java/lang/NullPointerException", "null byte array");
    }
    std::vector<uchar> bytes(env->GetArrayLength(array));
    env->GetByteArrayRegion(array, 0, (jsize) bytes.size(), reinterpret_cast<jbyte*>(bytes.data()));
    return bytes;
}

jbyteArray bytesToJava(JNIEnv* env, const std::vector<uchar>& bytes) {
    jbyteArray array = env->NewByteArray((jsize) bytes.size());
    env->SetByteArrayRegion(array, 0, (jsize) bytes.size(), reinterpret_cast<const jbyte*>(bytes.data()));
    return array;
}

std::vector<double> doublesFromJava(JNIEnv* env, jdoubleArray array) {
    std::vector<double> values(array == nullptr ? 0 : env->GetArrayLength(array));
    if (!values.empty()) {
        env->GetDoubleArrayRegion(array, 0, (jsize) values.size(), values.data());
    }
    return values;
}

std::string stringFromJava(JNIEnv* env, jstring string) {
    if (string == nullptr) {
        return std::string();
    }
    const char* chars = env->GetStringUTFChars(string, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(string, chars);
    return result;
}

double doubleField(JNIEnv* env, jobject object, const char* name) {
    return env->GetDoubleField(object, env->GetFieldID(env->GetObjectClass(object), name, "D"));
}

int intField(JNIEnv* env, jobject object, const char* name) {
    return env->GetIntField(object, env->GetFieldID(env->GetObjectClass(object), name, "I"));
}

cv::Size sizeFromJava(JNIEnv* env, jobject size) {
    return cv::Size((int) doubleField(env, size, "width"), (int) doubleField(env, size, "height"));
}

cv::Rect rectFromJava(JNIEnv* env, jobject rect) {
    return cv::Rect(intField(env, rect, "x"), intField(env, rect, "y"), intField(env, rect, "width"), intField(env, rect, "height"));
}

jobject pointToJava(JNIEnv* env, const cv::Point2d& point) {
    jclass pointClass = env->FindClass("org/opencv/core/Point");
    return env->NewObject(pointClass, env->GetMethodID(pointClass, "<init>", "(DD)V"), point.x, point.y);
}

// The Java Mat takes ownership of the new header and frees it when collected.
jobject matToJava(JNIEnv* env, const cv::Mat& image) {
    jclass matClass = env->FindClass("org/opencv/core/Mat");
    return env->NewObject(matClass, env->GetMethodID(matClass, "<init>", "(J)V"), address(new cv::Mat(image)));
}

// ---------------------------------------------------------------- image analysis

cv::Mat toGray(const cv::Mat& image) {
    if (image.empty()) {
        throw JavaError("java/lang/IllegalArgumentException", "empty image");
    }
    cv::Mat gray;
    if (image.channels() == 3) {
        cv::cvtColor(image, gray, cv::COLOR_RGB2GRAY);
    } else if (image.channels() == 4) {
        cv::cvtColor(image, gray, cv::COLOR_RGBA2GRAY);
    } else {
        gray = image;
    }
    if (gray.depth() != CV_8U) {
        cv::normalize(gray, gray, 0, 255, cv::NORM_MINMAX, CV_8U);
    }
    return gray;
}

// Ridge orientation and clarity of one region, from its gradients.
struct Block {
    float theta = 0;      // ridge direction, radians in [0, pi)
    float coherence = 0;  // 0 (no direction) to 1 (one clear direction)
    float stddev = 0;
    bool ridges = false;  // clear, repeated ridges: coherent, contrasted, several crossings
};

Block analyzeBlock(const cv::Mat& gray, const cv::Mat& gx, const cv::Mat& gy, const cv::Rect& region) {
    Block block;
    double gxx = 0, gyy = 0, gxy = 0;
    for (int y = region.y; y < region.y + region.height; y++) {
        const float* rowX = gx.ptr<float>(y);
        const float* rowY = gy.ptr<float>(y);
        for (int x = region.x; x < region.x + region.width; x++) {
            gxx += rowX[x] * rowX[x];
            gyy += rowY[x] * rowY[x];
            gxy += rowX[x] * rowY[x];
        }
    }
    double gradientAngle = 0.5 * std::atan2(2 * gxy, gxx - gyy);
    block.theta = (float) std::fmod(gradientAngle + CV_PI / 2 + CV_PI, CV_PI);
    block.coherence = (float) (std::sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / (gxx + gyy + 1e-9));
    cv::Scalar mean, stddev;
    cv::meanStdDev(gray(region), mean, stddev);
    block.stddev = (float) stddev[0];

    // Ridges cross a line along the gradient several times; a single edge crosses it once.
    int length = 2 * std::max(region.width, region.height);
    double cx = region.x + region.width / 2.0, cy = region.y + region.height / 2.0;
    std::vector<double> samples;
    for (int t = -length / 2; t < length / 2; t++) {
        int x = cv::borderInterpolate((int) std::lround(cx + t * std::cos(gradientAngle)), gray.cols, cv::BORDER_REFLECT);
        int y = cv::borderInterpolate((int) std::lround(cy + t * std::sin(gradientAngle)), gray.rows, cv::BORDER_REFLECT);
        samples.push_back(gray.at<uchar>(y, x));
    }
    double sampleMean = 0, sampleSquares = 0;
    for (double sample : samples) {
        sampleMean += sample;
        sampleSquares += sample * sample;
    }
    sampleMean /= samples.size();
    double band = 0.5 * std::sqrt(std::max(0.0, sampleSquares / samples.size() - sampleMean * sampleMean));
    // Swings between well above and well below the mean; noise on a flat run does not count.
    int crossings = 0, side = 0;
    for (double sample : samples) {
        int now = sample > sampleMean + band ? 1 : sample < sampleMean - band ? -1 : 0;
        if (now != 0 && now != side) {
            crossings += side != 0;
            side = now;
        }
    }
    block.ridges = block.stddev > 8 && block.coherence > 0.25 && crossings >= 3;
    return block;
}

// Splits the region into rows x cols blocks.
std::vector<Block> analyzeGrid(const cv::Mat& gray, const cv::Rect& area, int rows, int cols) {
    cv::Mat gx, gy;
    cv::Sobel(gray, gx, CV_32F, 1, 0);
    cv::Sobel(gray, gy, CV_32F, 0, 1);
    std::vector<Block> blocks;
    for (int r = 0; r < rows; r++) {
        for (int c = 0; c < cols; c++) {
            int x0 = area.x + area.width * c / cols, x1 = area.x + area.width * (c + 1) / cols;
            int y0 = area.y + area.height * r / rows, y1 = area.y + area.height * (r + 1) / rows;
            blocks.push_back(analyzeBlock(gray, gx, gy, cv::Rect(x0, y0, std::max(1, x1 - x0), std::max(1, y1 - y0))));
        }
    }
    return blocks;
}

double sharpness(const cv::Mat& gray, const cv::Mat& mask) {
    cv::Mat laplacian;
    cv::Laplacian(gray, laplacian, CV_64F);
    cv::Scalar mean, stddev;
    cv::meanStdDev(laplacian, mean, stddev, mask);
    double variance = stddev[0] * stddev[0];
    return variance / (variance + 300.0);
}

// ---------------------------------------------------------------- finger

void locateTip(Finger& finger) {
    const cv::Mat& mask = finger.mask;
    double sumX = 0, sumY = 0;
    int count = 0;
    for (int x = 0; x < mask.cols; x++) {
        for (int y : {0, mask.rows - 1}) {
            if (mask.at<uchar>(y, x)) { sumX += x; sumY += y; count++; }
        }
    }
    for (int y = 1; y < mask.rows - 1; y++) {
        for (int x : {0, mask.cols - 1}) {
            if (mask.at<uchar>(y, x)) { sumX += x; sumY += y; count++; }
        }
    }
    cv::Moments moments = cv::moments(mask, true);
    cv::Point2d centroid(moments.m10 / moments.m00, moments.m01 / moments.m00);
    finger.base = count > 0 ? cv::Point2d(sumX / count, sumY / count) : centroid;
    // Reach along the finger (from its base through its middle), or from the middle when it
    // touches no border; the tip is the middle of the farthest stretch of outline.
    cv::Point2d axis = centroid - finger.base;
    double axisLength = cv::norm(axis);
    auto reach = [&](const cv::Point& point) {
        cv::Point2d offset = cv::Point2d(point) - finger.base;
        return axisLength > 1 ? offset.dot(axis) / axisLength : cv::norm(offset);
    };
    double farthest = -1;
    for (const cv::Point& point : finger.contour) farthest = std::max(farthest, reach(point));
    cv::Point2d sum(0, 0);
    int extreme = 0;
    for (const cv::Point& point : finger.contour) {
        if (reach(point) >= farthest - 1.5) {
            sum += cv::Point2d(point);
            extreme++;
        }
    }
    finger.tip = sum / extreme;
}

Finger fingerFromContour(const std::vector<cv::Point>& contour, const cv::Size& size) {
    Finger finger;
    finger.mask = cv::Mat::zeros(size, CV_8U);
    if (contour.size() < 3) {
        return finger;
    }
    finger.contour = contour;
    cv::drawContours(finger.mask, std::vector<std::vector<cv::Point>>{contour}, 0, cv::Scalar(255), cv::FILLED);
    finger.valid = cv::countNonZero(finger.mask) > 0;
    if (finger.valid) {
        locateTip(finger);
    }
    return finger;
}

// The largest bright region, if it covers at least 1% of the image and stands out from the rest.
Finger findFinger(const cv::Mat& image) {
    cv::Mat gray = toGray(image);
    double scale = std::min(1.0, 320.0 / std::max(gray.cols, gray.rows));
    cv::Mat small, binary;
    cv::resize(gray, small, cv::Size(), scale, scale, cv::INTER_AREA);
    cv::GaussianBlur(small, small, cv::Size(5, 5), 0);
    cv::threshold(small, binary, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    cv::morphologyEx(binary, binary, cv::MORPH_CLOSE, cv::getStructuringElement(cv::MORPH_ELLIPSE, cv::Size(7, 7)));
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(binary, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_NONE);
    int largest = -1;
    double largestArea = 0;
    for (size_t i = 0; i < contours.size(); i++) {
        double area = cv::contourArea(contours[i]);
        if (area > largestArea) {
            largestArea = area;
            largest = (int) i;
        }
    }
    if (largest < 0 || largestArea < 0.01 * small.total()) {
        return fingerFromContour({}, gray.size());
    }
    cv::Mat region = cv::Mat::zeros(small.size(), CV_8U);
    cv::drawContours(region, contours, largest, cv::Scalar(255), cv::FILLED);
    cv::Mat outside;
    cv::bitwise_not(region, outside);
    if (cv::countNonZero(outside) > 0 && cv::mean(small, region)[0] - cv::mean(small, outside)[0] < 20) {
        return fingerFromContour({}, gray.size());
    }
    std::vector<cv::Point> contour;
    for (const cv::Point& point : contours[largest]) {
        contour.emplace_back((int) std::lround(point.x / scale), (int) std::lround(point.y / scale));
    }
    return fingerFromContour(contour, gray.size());
}

FillProperties fillOf(const Finger& finger, const cv::Rect& rect) {
    if (!finger.valid) {
        throw JavaError("java/lang/Exception", "no finger to measure");
    }
    FillProperties properties;
    cv::Rect inside = rect & cv::Rect(0, 0, finger.mask.cols, finger.mask.rows);
    if (rect.area() <= 0 || inside.area() <= 0) {
        return properties;
    }
    cv::Mat part = finger.mask(inside);
    properties.overlapRatio = (double) cv::countNonZero(part) / rect.area();
    int top = -1, bottom = -1;
    for (int y = 0; y < part.rows; y++) {
        if (cv::countNonZero(part.row(y)) > 0) {
            if (top < 0) top = y;
            bottom = y;
        }
    }
    properties.heightRatio = top < 0 ? 0 : (double) (bottom - top + 1) / rect.height;
    return properties;
}

cv::Mat segmentationMask(const cv::Mat& image, const cv::Size& workingSize) {
    cv::Mat small;
    cv::resize(image, small, workingSize, 0, 0, cv::INTER_AREA);
    Finger finger = findFinger(small);
    cv::Mat mask;
    cv::resize(finger.mask, mask, image.size(), 0, 0, cv::INTER_NEAREST);
    return mask;
}

// ---------------------------------------------------------------- quality and enhancement

NfiqMetrics* computeNfiq(const cv::Mat& image, int dpi, int maxEntropyBlocks) {
    cv::Mat gray = toGray(image);
    int blockSize = std::max(8, dpi / 32);
    int rows = std::max(1, gray.rows / blockSize), cols = std::max(1, gray.cols / blockSize);
    cv::Rect area(0, 0, std::min(gray.cols, cols * blockSize), std::min(gray.rows, rows * blockSize));
    std::vector<Block> blocks = analyzeGrid(gray, area, rows, cols);
    // Only the most varied blocks (the most entropy) are weighed.
    std::sort(blocks.begin(), blocks.end(), [](const Block& a, const Block& b) { return a.stddev > b.stddev; });
    size_t considered = std::min(blocks.size(), (size_t) std::max(1, maxEntropyBlocks));
    int ridgeBlocks = 0;
    double clarity = 0;
    for (size_t i = 0; i < considered; i++) {
        if (blocks[i].ridges) {
            ridgeBlocks++;
            clarity += blocks[i].coherence;
        }
    }
    NfiqMetrics* metrics = new NfiqMetrics();
    if (ridgeBlocks == 0) {
        metrics->nfiqScore = 6;
        return metrics;
    }
    double quality = clarity / ridgeBlocks * std::sqrt((double) ridgeBlocks / considered);
    metrics->mlpScore = (float) quality;
    metrics->nfiqScore = std::min(5, std::max(1, 1 + (int) ((1 - quality) * 5)));
    return metrics;
}

double preprocess(const cv::Mat& image, cv::Mat& output, double gaborLambda, double gaussianKernelSigma) {
    cv::Mat gray = toGray(image);
    cv::Mat equalized, smooth, background, detail;
    cv::createCLAHE(2.0, cv::Size(8, 8))->apply(gray, equalized);
    cv::GaussianBlur(equalized, smooth, cv::Size(), gaussianKernelSigma);
    cv::GaussianBlur(equalized, background, cv::Size(), gaborLambda);
    cv::subtract(smooth, background, detail, cv::noArray(), CV_32F);
    cv::normalize(detail, output, 0, 255, cv::NORM_MINMAX, CV_8U);
    return sharpness(gray, cv::Mat());
}

void enhance(const cv::Mat& image, cv::Mat& mask, cv::Mat& enhanced) {
    cv::Mat gray = toGray(image), source, best, response;
    gray.convertTo(source, CV_32F);
    for (int k = 0; k < 8; k++) {
        cv::Mat kernel = cv::getGaborKernel(cv::Size(17, 17), 4.0, k * CV_PI / 8, 8.0, 0.5, 0, CV_32F);
        cv::filter2D(source, response, CV_32F, kernel);
        best = k == 0 ? response.clone() : cv::max(best, response);
    }
    cv::normalize(best, enhanced, 0, 255, cv::NORM_MINMAX, CV_8U);

    int blockSize = 16;
    int rows = std::max(1, gray.rows / blockSize), cols = std::max(1, gray.cols / blockSize);
    std::vector<Block> blocks = analyzeGrid(gray, cv::Rect(0, 0, gray.cols, gray.rows), rows, cols);
    mask = cv::Mat::zeros(gray.size(), CV_8U);
    for (int r = 0; r < rows; r++) {
        for (int c = 0; c < cols; c++) {
            if (blocks[r * cols + c].ridges) {
                int x0 = gray.cols * c / cols, y0 = gray.rows * r / rows;
                mask(cv::Rect(x0, y0, gray.cols * (c + 1) / cols - x0, gray.rows * (r + 1) / rows - y0)).setTo(255);
            }
        }
    }
    cv::morphologyEx(mask, mask, cv::MORPH_CLOSE, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(2 * blockSize + 1, 2 * blockSize + 1)));
    enhanced.setTo(0, mask == 0);
}

// ---------------------------------------------------------------- templates

// Payload: magic, grid size, then per block the ridge direction (degrees, 0-179) and clarity (0-255).
std::vector<uchar> templateOf(const cv::Mat& image, const cv::Mat& mask, int& quality) {
    cv::Mat gray = toGray(image);
    bool masked = !mask.empty() && mask.size() == gray.size() && cv::countNonZero(mask) > 0;
    cv::Rect area = masked ? cv::boundingRect(mask) : cv::Rect(0, 0, gray.cols, gray.rows);
    std::vector<Block> blocks = analyzeGrid(gray, area, GRID, GRID);
    std::vector<uchar> payload(PAYLOAD_MAGIC, PAYLOAD_MAGIC + 4);
    payload.push_back(GRID);
    double clarity = 0;
    int counted = 0;
    for (int i = 0; i < GRID * GRID; i++) {
        int r = i / GRID, c = i % GRID;
        cv::Rect cell(area.x + area.width * c / GRID, area.y + area.height * r / GRID,
                      std::max(1, area.width / GRID), std::max(1, area.height / GRID));
        bool inside = !masked || cv::mean(mask(cell & area))[0] >= 128;
        float coherence = inside && blocks[i].stddev > 4 ? blocks[i].coherence : 0;
        payload.push_back((uchar) std::lround(blocks[i].theta * 180 / CV_PI) % 180);
        payload.push_back((uchar) std::lround(std::min(1.0f, coherence) * 255));
        if (coherence > 0) {
            clarity += coherence;
            counted++;
        }
    }
    quality = counted == 0 ? 0 : (int) std::lround(100 * clarity / counted);
    return payload;
}

std::vector<uchar> isoTemplateOf(const cv::Mat& image, const cv::Mat& mask, int& quality) {
    std::vector<uchar> payload = templateOf(image, mask, quality);
    uint32_t length = (uint32_t) (ISO_HEADER_SIZE + payload.size());
    std::vector<uchar> data = {'F', 'M', 'R', 0, ' ', '2', '0', 0,
                               (uchar) (length >> 24), (uchar) (length >> 16), (uchar) (length >> 8), (uchar) length,
                               (uchar) (image.cols >> 8), (uchar) image.cols};
    data.insert(data.end(), payload.begin(), payload.end());
    return data;
}

const uchar* payloadOf(const FingerprintTemplate& fingerprintTemplate) {
    const std::vector<uchar>& data = fingerprintTemplate.data;
    size_t offset = data.size() >= 3 && data[0] == 'F' && data[1] == 'M' && data[2] == 'R' ? ISO_HEADER_SIZE : 0;
    if (data.size() < offset + 5 + 2 * GRID * GRID || !std::equal(PAYLOAD_MAGIC, PAYLOAD_MAGIC + 4, data.begin() + offset)
        || data[offset + 4] != GRID) {
        throw JavaError("java/lang/Exception", "not a fingerprint template");
    }
    return data.data() + offset + 5;
}

// Agreement of the two direction fields, weighted by clarity, under shifts of up to two blocks.
float similarity(const FingerprintTemplate& first, const FingerprintTemplate& second) {
    const uchar* a = payloadOf(first);
    const uchar* b = payloadOf(second);
    double best = 0;
    for (int dy = -2; dy <= 2; dy++) {
        for (int dx = -2; dx <= 2; dx++) {
            double agreement = 0, weight = 0;
            for (int r = 0; r < GRID; r++) {
                for (int c = 0; c < GRID; c++) {
                    int r2 = r + dy, c2 = c + dx;
                    if (r2 < 0 || r2 >= GRID || c2 < 0 || c2 >= GRID) continue;
                    const uchar* blockA = a + 2 * (r * GRID + c);
                    const uchar* blockB = b + 2 * (r2 * GRID + c2);
                    double w = std::min(blockA[1], blockB[1]) / 255.0;
                    agreement += w * std::cos(2 * (blockA[0] - blockB[0]) * CV_PI / 180);
                    weight += w;
                }
            }
            if (weight > 0.1 * GRID * GRID * 0.25) {
                best = std::max(best, agreement / weight);
            }
        }
    }
    return (float) best;
}

FingerprintTemplate templateFromImage(const cv::Mat& image) {
    FingerprintTemplate fingerprintTemplate;
    fingerprintTemplate.data = templateOf(image, cv::Mat(), fingerprintTemplate.quality);
    return fingerprintTemplate;
}

std::vector<double> scalesOr(const std::vector<double>& scales) {
    return scales.empty() ? std::vector<double>{0.8, 0.9, 1.0, 1.1, 1.25} : scales;
}

std::vector<cv::Mat> pyramid(const cv::Mat& image, const std::vector<double>& scales) {
    std::vector<cv::Mat> levels;
    for (double scale : scales) {
        cv::Mat level;
        cv::resize(image, level, cv::Size(), scale, scale, scale < 1 ? cv::INTER_AREA : cv::INTER_LINEAR);
        levels.push_back(level);
    }
    return levels;
}

MatchResult* identifyIn(const std::vector<FingerprintTemplate>& database, const std::vector<FingerprintTemplate>& probes) {
    MatchResult* result = new MatchResult();
    for (size_t i = 0; i < database.size(); i++) {
        for (const FingerprintTemplate& probe : probes) {
            float score = similarity(database[i], probe);
            if (result->index < 0 || score > result->score) {
                result->index = (int) i;
                result->score = score;
            }
        }
    }
    return result;
}

// ---------------------------------------------------------------- "WSQ"

const uchar WSQ_START[] = {0xFF, 0xA0};
const uchar WSQ_END[] = {0xFF, 0xA1};
const size_t WSQ_HEADER_SIZE = 2 + 4 + 4 + 4 + 4 + 4 + 4;

void putInt(std::vector<uchar>& out, uint32_t value) {
    for (int shift = 24; shift >= 0; shift -= 8) out.push_back((uchar) (value >> shift));
}

uint32_t getInt(const std::vector<uchar>& in, size_t offset) {
    return (uint32_t) in[offset] << 24 | (uint32_t) in[offset + 1] << 16 | (uint32_t) in[offset + 2] << 8 | in[offset + 3];
}

std::vector<uchar> toWsq(const cv::Mat& image, const std::string& ppi, int bitRate, float bitRateScaleFactor) {
    cv::Mat gray = toGray(image);
    std::vector<uchar> payload;
    cv::imencode(".png", gray, payload);
    std::vector<uchar> out(WSQ_START, WSQ_START + 2);
    putInt(out, (uint32_t) gray.cols);
    putInt(out, (uint32_t) gray.rows);
    putInt(out, (uint32_t) std::atoi(ppi.c_str()));
    putInt(out, (uint32_t) bitRate);
    uint32_t scaleBits;
    std::memcpy(&scaleBits, &bitRateScaleFactor, sizeof scaleBits);
    putInt(out, scaleBits);
    putInt(out, (uint32_t) payload.size());
    out.insert(out.end(), payload.begin(), payload.end());
    out.insert(out.end(), WSQ_END, WSQ_END + 2);
    return out;
}

cv::Mat fromWsq(const std::vector<uchar>& in, std::vector<int>& header) {
    if (in.size() < WSQ_HEADER_SIZE + 2 || in[0] != WSQ_START[0] || in[1] != WSQ_START[1]
        || WSQ_HEADER_SIZE + getInt(in, 22) + 2 != in.size()) {
        throw JavaError("java/lang/IllegalArgumentException", "not a WSQ buffer");
    }
    std::vector<uchar> payload(in.begin() + WSQ_HEADER_SIZE, in.end() - 2);
    cv::Mat image = cv::imdecode(payload, cv::IMREAD_GRAYSCALE);
    if (image.empty()) {
        throw JavaError("java/lang/IllegalArgumentException", "corrupt WSQ payload");
    }
    header = {(int) getInt(in, 2), (int) getInt(in, 6), (int) getInt(in, 10)};
    return image;
}

// ---------------------------------------------------------------- Camera2 YUV

// Camera2 hands the planes as Y, then V, then U (CameraPreview2.imageToBytes); each may carry row
// padding, and the chroma planes a pixel stride of 1 (planar) or 2 (interleaved).
std::vector<uchar> repackYuv(const std::vector<uchar>& data, const cv::Size& size, int yRowStride, int uvRowStride,
                             int uvPixelStride, int channels) {
    int width = size.width, height = size.height, chromaWidth = width / 2, chromaHeight = height / 2;
    size_t minimalY = (size_t) yRowStride * (height - 1) + width;
    size_t minimalChroma = (size_t) uvRowStride * (chromaHeight - 1) + (size_t) uvPixelStride * (chromaWidth - 1) + 1;
    size_t yLength = data.size() >= (size_t) yRowStride * height + 2 * minimalChroma ? (size_t) yRowStride * height : minimalY;
    if (data.size() < yLength + 2 * minimalChroma || (channels != 1 && channels != 3)) {
        throw JavaError("java/lang/IllegalArgumentException", "YUV data does not fit its size and strides");
    }
    size_t chromaLength = (data.size() - yLength) / 2;
    std::vector<uchar> out;
    out.reserve((size_t) width * height * 3 / 2);
    for (int y = 0; y < height; y++) {
        out.insert(out.end(), data.begin() + (size_t) y * yRowStride, data.begin() + (size_t) y * yRowStride + width);
    }
    if (channels == 3) {
        for (size_t planeStart : {yLength + chromaLength, yLength}) {  // U, then V
            for (int y = 0; y < chromaHeight; y++) {
                for (int x = 0; x < chromaWidth; x++) {
                    out.push_back(data[planeStart + (size_t) y * uvRowStride + (size_t) x * uvPixelStride]);
                }
            }
        }
    }
    return out;
}

}  // namespace

// ================================================================ JNI entry points

#define ONYX_JNI(returnType, name) extern "C" JNIEXPORT returnType JNICALL Java_com_talretor_onyx_coreJNI_##name
#define TRY try {
#define CATCH(failure)                                                                        \
    }                                                                                         \
    catch (const JavaError& e) {                                                              \
        throwJava(env, e.javaClass, e.what());                                                \
        return failure;                                                                       \
    }                                                                                         \
    catch (const std::exception& e) {                                                         \
        throwJava(env, "java/lang/RuntimeException", e.what());                               \
        return failure;                                                                       \
    }

// ---- WSQ

ONYX_JNI(jbyteArray, matToWsq_1_1SWIG_10)(JNIEnv* env, jclass, jlong image, jstring ppi, jint bitRate, jfloat scale) {
    TRY return bytesToJava(env, toWsq(mat(image), stringFromJava(env, ppi), bitRate, scale));
    CATCH(nullptr)
}

ONYX_JNI(jbyteArray, matToWsq_1_1SWIG_11)(JNIEnv* env, jclass, jlong image, jstring ppi, jint bitRate) {
    TRY return bytesToJava(env, toWsq(mat(image), stringFromJava(env, ppi), bitRate, 1.0f));
    CATCH(nullptr)
}

ONYX_JNI(jbyteArray, matToWsq_1_1SWIG_12)(JNIEnv* env, jclass, jlong image, jstring ppi) {
    TRY return bytesToJava(env, toWsq(mat(image), stringFromJava(env, ppi), 75, 1.0f));
    CATCH(nullptr)
}

ONYX_JNI(jbyteArray, matToWsq_1_1SWIG_13)(JNIEnv* env, jclass, jlong image) {
    TRY return bytesToJava(env, toWsq(mat(image), "500", 75, 1.0f));
    CATCH(nullptr)
}

// The int array receives width, height and ppi, as many as it holds.
ONYX_JNI(jobject, wsqToMat)(JNIEnv* env, jclass, jbyteArray buffer, jintArray header) {
    TRY std::vector<int> values;
    cv::Mat image = fromWsq(bytesFromJava(env, buffer), values);
    if (header != nullptr) {
        jsize count = std::min((jsize) values.size(), env->GetArrayLength(header));
        env->SetIntArrayRegion(header, 0, count, values.data());
    }
    return matToJava(env, image);
    CATCH(nullptr)
}

// ---- image operations

ONYX_JNI(jlong, pyramidImage)(JNIEnv* env, jclass, jlong image, jdoubleArray scales) {
    TRY return address(new std::vector<cv::Mat>(pyramid(mat(image), scalesOr(doublesFromJava(env, scales)))));
    CATCH(0)
}

ONYX_JNI(jlong, computeNfiq_1_1SWIG_10)(JNIEnv* env, jclass, jlong image, jint dpi, jint maxEntropyBlocks) {
    TRY return address(computeNfiq(mat(image), dpi, maxEntropyBlocks));
    CATCH(0)
}

ONYX_JNI(jlong, computeNfiq_1_1SWIG_11)(JNIEnv* env, jclass, jlong image, jint dpi) {
    TRY return address(computeNfiq(mat(image), dpi, 10000));
    CATCH(0)
}

ONYX_JNI(jlong, computeNfiq_1_1SWIG_12)(JNIEnv* env, jclass, jlong image) {
    TRY return address(computeNfiq(mat(image), 500, 10000));
    CATCH(0)
}

ONYX_JNI(jdouble, preprocessFingerprint_1_1SWIG_10)(JNIEnv* env, jclass, jlong image, jlong out, jdouble lambda, jdouble sigma) {
    TRY return preprocess(mat(image), mat(out), lambda, sigma);
    CATCH(0)
}

ONYX_JNI(jdouble, preprocessFingerprint_1_1SWIG_11)(JNIEnv* env, jclass, jlong image, jlong out, jdouble lambda) {
    TRY return preprocess(mat(image), mat(out), lambda, 1.0);
    CATCH(0)
}

ONYX_JNI(jdouble, preprocessFingerprint_1_1SWIG_12)(JNIEnv* env, jclass, jlong image, jlong out) {
    TRY return preprocess(mat(image), mat(out), 8.0, 1.0);
    CATCH(0)
}

ONYX_JNI(void, enhanceFingerprint)(JNIEnv* env, jclass, jlong image, jlong mask, jlong enhanced) {
    TRY enhance(mat(image), mat(mask), mat(enhanced));
    CATCH()
}

ONYX_JNI(void, segmentFinger_1_1SWIG_10)(JNIEnv* env, jclass, jlong image, jlong mask, jlong candidate, jobject size) {
    TRY cv::Mat& source = mat(image);
    mat(mask) = segmentationMask(source, sizeFromJava(env, size));
    mat(candidate) = cv::Mat::zeros(source.size(), source.type());
    source.copyTo(mat(candidate), mat(mask));
    CATCH()
}

ONYX_JNI(void, segmentFinger_1_1SWIG_11)(JNIEnv* env, jclass, jlong image, jlong mask, jlong candidate) {
    TRY cv::Mat& source = mat(image);
    mat(mask) = segmentationMask(source, source.cols >= source.rows ? cv::Size(320, 240) : cv::Size(240, 320));
    mat(candidate) = cv::Mat::zeros(source.size(), source.type());
    source.copyTo(mat(candidate), mat(mask));
    CATCH()
}

ONYX_JNI(jbyteArray, yuvCamera2ToYuvOcv)(JNIEnv* env, jclass, jbyteArray data, jobject size, jint yRowStride, jint uvRowStride,
                                        jint uvPixelStride, jint channels) {
    TRY return bytesToJava(env, repackYuv(bytesFromJava(env, data), sizeFromJava(env, size), yRowStride, uvRowStride, uvPixelStride, channels));
    CATCH(nullptr)
}

// No liveness model is held here: the output is a 1x1 texture score, the share of fine detail.
ONYX_JNI(void, checkLiveness)(JNIEnv* env, jclass, jlong image, jstring, jlong out) {
    TRY cv::Mat gray = toGray(mat(image));
    mat(out) = cv::Mat(1, 1, CV_32F, cv::Scalar(sharpness(gray, cv::Mat())));
    CATCH()
}

// ---- templates and matching

ONYX_JNI(jlong, generateFingerprintTemplate_1_1SWIG_10)(JNIEnv* env, jclass, jlong image, jlong mask) {
    TRY FingerprintTemplate* result = new FingerprintTemplate();
    result->data = templateOf(mat(image), mat(mask), result->quality);
    return address(result);
    CATCH(0)
}

ONYX_JNI(jlong, generateFingerprintTemplate_1_1SWIG_11)(JNIEnv* env, jclass, jlong image) {
    TRY FingerprintTemplate* result = new FingerprintTemplate();
    result->data = templateOf(mat(image), cv::Mat(), result->quality);
    return address(result);
    CATCH(0)
}

ONYX_JNI(jlong, generateIsoFingerprintTemplate_1_1SWIG_10)(JNIEnv* env, jclass, jlong image, jlong mask) {
    TRY FingerprintTemplate* result = new FingerprintTemplate();
    result->data = isoTemplateOf(mat(image), mat(mask), result->quality);
    return address(result);
    CATCH(0)
}

ONYX_JNI(jlong, generateIsoFingerprintTemplate_1_1SWIG_11)(JNIEnv* env, jclass, jlong image) {
    TRY FingerprintTemplate* result = new FingerprintTemplate();
    result->data = isoTemplateOf(mat(image), cv::Mat(), result->quality);
    return address(result);
    CATCH(0)
}

ONYX_JNI(jfloat, verify)(JNIEnv* env, jclass, jlong first, jobject, jlong second, jobject) {
    TRY return similarity(*ptr<FingerprintTemplate>(first), *ptr<FingerprintTemplate>(second));
    CATCH(0)
}

ONYX_JNI(jfloat, pyramidVerify_1_1SWIG_10)(JNIEnv* env, jclass, jlong reference, jobject, jlong image, jdoubleArray scales) {
    TRY std::vector<FingerprintTemplate> probes;
    for (const cv::Mat& level : pyramid(mat(image), scalesOr(doublesFromJava(env, scales)))) probes.push_back(templateFromImage(level));
    MatchResult* result = identifyIn({*ptr<FingerprintTemplate>(reference)}, probes);
    float score = result->score;
    delete result;
    return score;
    CATCH(0)
}

ONYX_JNI(jfloat, pyramidVerify_1_1SWIG_11)(JNIEnv* env, jclass clazz, jlong reference, jobject wrapper, jlong image) {
    return Java_com_talretor_onyx_coreJNI_pyramidVerify_1_1SWIG_10(env, clazz, reference, wrapper, image, nullptr);
}

ONYX_JNI(jlong, identify)(JNIEnv* env, jclass, jlong database, jobject, jlong probe, jobject) {
    TRY return address(identifyIn(*ptr<std::vector<FingerprintTemplate>>(database), {*ptr<FingerprintTemplate>(probe)}));
    CATCH(0)
}

ONYX_JNI(jlong, pyramidIdentify_1_1SWIG_10)(JNIEnv* env, jclass, jlong database, jobject, jlong image, jdoubleArray scales) {
    TRY std::vector<FingerprintTemplate> probes;
    for (const cv::Mat& level : pyramid(mat(image), scalesOr(doublesFromJava(env, scales)))) probes.push_back(templateFromImage(level));
    return address(identifyIn(*ptr<std::vector<FingerprintTemplate>>(database), probes));
    CATCH(0)
}

ONYX_JNI(jlong, pyramidIdentify_1_1SWIG_11)(JNIEnv* env, jclass clazz, jlong database, jobject wrapper, jlong image) {
    return Java_com_talretor_onyx_coreJNI_pyramidIdentify_1_1SWIG_10(env, clazz, database, wrapper, image, nullptr);
}

// ---- finger

ONYX_JNI(jlong, findFinger)(JNIEnv* env, jclass, jlong image) {
    TRY return address(new Finger(findFinger(mat(image))));
    CATCH(0)
}

ONYX_JNI(jdouble, focusMeasure)(JNIEnv* env, jclass, jlong image, jlong finger, jobject) {
    TRY cv::Mat gray = toGray(mat(image));
    const Finger& found = *ptr<Finger>(finger);
    cv::Mat mask;
    if (found.valid && found.mask.size() == gray.size()) {
        // The inside only: the finger's outline is sharp even when its ridges are not.
        cv::erode(found.mask, mask, cv::getStructuringElement(cv::MORPH_ELLIPSE, cv::Size(7, 7)));
        if (cv::countNonZero(mask) == 0) {
            mask.release();
        }
    }
    return sharpness(gray, mask);
    CATCH(0)
}

ONYX_JNI(jlong, Finger_1getCircle)(JNIEnv* env, jclass, jlong finger, jobject) {
    TRY const Finger& found = *ptr<Finger>(finger);
    cv::Mat circle = cv::Mat::zeros(1, 3, CV_32F);
    if (found.valid) {
        cv::Mat distance;
        double radius;
        cv::distanceTransform(found.mask, distance, cv::DIST_L2, 3);
        cv::minMaxLoc(distance, nullptr, &radius);
        cv::Point2d direction = found.base - found.tip;
        double length = cv::norm(direction);
        cv::Point2d center = length > 0 ? found.tip + direction * (radius / length) : found.tip;
        circle.at<float>(0) = (float) center.x;
        circle.at<float>(1) = (float) center.y;
        circle.at<float>(2) = (float) radius;
    }
    return address(new cv::Mat(circle));
    CATCH(0)
}

ONYX_JNI(jboolean, Finger_1isValid)(JNIEnv* env, jclass, jlong finger, jobject) {
    TRY return ptr<Finger>(finger)->valid;
    CATCH(false)
}

ONYX_JNI(jobject, Finger_1getFingerMask)(JNIEnv* env, jclass, jlong finger, jobject, jobject size) {
    TRY const Finger& found = *ptr<Finger>(finger);
    cv::Mat mask = cv::Mat::zeros(sizeFromJava(env, size), CV_8U);
    if (!found.mask.empty()) {
        cv::resize(found.mask, mask, mask.size(), 0, 0, cv::INTER_NEAREST);
    }
    return matToJava(env, mask);
    CATCH(nullptr)
}

ONYX_JNI(jlong, Finger_1getFingerContour)(JNIEnv* env, jclass, jlong finger, jobject) {
    TRY const std::vector<cv::Point>& contour = ptr<Finger>(finger)->contour;
    return address(new cv::Mat(contour.empty() ? cv::Mat(0, 1, CV_32SC2) : cv::Mat(contour, true)));
    CATCH(0)
}

ONYX_JNI(jobject, Finger_1tip)(JNIEnv* env, jclass, jlong finger, jobject) {
    TRY return pointToJava(env, ptr<Finger>(finger)->tip);
    CATCH(nullptr)
}

ONYX_JNI(jlong, Finger_1getFillProperties)(JNIEnv* env, jclass, jlong finger, jobject, jobject rect) {
    TRY return address(new FillProperties(fillOf(*ptr<Finger>(finger), rectFromJava(env, rect))));
    CATCH(0)
}

ONYX_JNI(jlong, new_1Finger_1_1SWIG_10)(JNIEnv* env, jclass) {
    TRY return address(new Finger());
    CATCH(0)
}

ONYX_JNI(jlong, new_1Finger_1_1SWIG_11)(JNIEnv* env, jclass, jlong silhouette, jlong image) {
    TRY const cv::Mat& points = mat(silhouette);
    std::vector<cv::Point> contour;
    if (!points.empty()) {
        points.reshape(2, (int) points.total()).copyTo(contour);
    }
    return address(new Finger(fingerFromContour(contour, mat(image).size())));
    CATCH(0)
}

ONYX_JNI(jlong, new_1Finger_1_1SWIG_12)(JNIEnv* env, jclass, jlong other, jobject) {
    TRY const Finger& source = *ptr<Finger>(other);
    Finger* copy = new Finger(source);
    copy->mask = source.mask.clone();
    return address(copy);
    CATCH(0)
}

ONYX_JNI(void, delete_1Finger)(JNIEnv*, jclass, jlong finger) {
    delete reinterpret_cast<Finger*>(finger);
}

// ---- plain data classes

ONYX_JNI(jlong, new_1MatchResult_1_1SWIG_10)(JNIEnv*, jclass) {
    return address(new MatchResult());
}

ONYX_JNI(jlong, new_1MatchResult_1_1SWIG_11)(JNIEnv*, jclass, jint index, jfloat score) {
    MatchResult* result = new MatchResult();
    result->index = index;
    result->score = score;
    return address(result);
}

ONYX_JNI(jint, MatchResult_1index_1get)(JNIEnv* env, jclass, jlong result, jobject) {
    TRY return ptr<MatchResult>(result)->index;
    CATCH(0)
}

ONYX_JNI(void, MatchResult_1index_1set)(JNIEnv* env, jclass, jlong result, jobject, jint value) {
    TRY ptr<MatchResult>(result)->index = value;
    CATCH()
}

ONYX_JNI(jfloat, MatchResult_1score_1get)(JNIEnv* env, jclass, jlong result, jobject) {
    TRY return ptr<MatchResult>(result)->score;
    CATCH(0)
}

ONYX_JNI(void, MatchResult_1score_1set)(JNIEnv* env, jclass, jlong result, jobject, jfloat value) {
    TRY ptr<MatchResult>(result)->score = value;
    CATCH()
}

ONYX_JNI(void, delete_1MatchResult)(JNIEnv*, jclass, jlong result) {
    delete reinterpret_cast<MatchResult*>(result);
}

ONYX_JNI(jlong, new_1NfiqMetrics)(JNIEnv*, jclass) {
    return address(new NfiqMetrics());
}

ONYX_JNI(jint, NfiqMetrics_1nfiqScore_1get)(JNIEnv* env, jclass, jlong metrics, jobject) {
    TRY return ptr<NfiqMetrics>(metrics)->nfiqScore;
    CATCH(0)
}

ONYX_JNI(void, NfiqMetrics_1nfiqScore_1set)(JNIEnv* env, jclass, jlong metrics, jobject, jint value) {
    TRY ptr<NfiqMetrics>(metrics)->nfiqScore = value;
    CATCH()
}

ONYX_JNI(jfloat, NfiqMetrics_1mlpScore_1get)(JNIEnv* env, jclass, jlong metrics, jobject) {
    TRY return ptr<NfiqMetrics>(metrics)->mlpScore;
    CATCH(0)
}

ONYX_JNI(void, NfiqMetrics_1mlpScore_1set)(JNIEnv* env, jclass, jlong metrics, jobject, jfloat value) {
    TRY ptr<NfiqMetrics>(metrics)->mlpScore = value;
    CATCH()
}

ONYX_JNI(void, delete_1NfiqMetrics)(JNIEnv*, jclass, jlong metrics) {
    delete reinterpret_cast<NfiqMetrics*>(metrics);
}

ONYX_JNI(jlong, new_1FillProperties)(JNIEnv*, jclass) {
    return address(new FillProperties());
}

ONYX_JNI(jdouble, FillProperties_1heightRatio_1get)(JNIEnv* env, jclass, jlong properties, jobject) {
    TRY return ptr<FillProperties>(properties)->heightRatio;
    CATCH(0)
}

ONYX_JNI(void, FillProperties_1heightRatio_1set)(JNIEnv* env, jclass, jlong properties, jobject, jdouble value) {
    TRY ptr<FillProperties>(properties)->heightRatio = value;
    CATCH()
}

ONYX_JNI(jdouble, FillProperties_1overlapRatio_1get)(JNIEnv* env, jclass, jlong properties, jobject) {
    TRY return ptr<FillProperties>(properties)->overlapRatio;
    CATCH(0)
}

ONYX_JNI(void, FillProperties_1overlapRatio_1set)(JNIEnv* env, jclass, jlong properties, jobject, jdouble value) {
    TRY ptr<FillProperties>(properties)->overlapRatio = value;
    CATCH()
}

ONYX_JNI(void, delete_1FillProperties)(JNIEnv*, jclass, jlong properties) {
    delete reinterpret_cast<FillProperties*>(properties);
}

// ---- FingerprintTemplate

ONYX_JNI(jlong, new_1FingerprintTemplate_1_1SWIG_10)(JNIEnv*, jclass) {
    return address(new FingerprintTemplate());
}

ONYX_JNI(jlong, new_1FingerprintTemplate_1_1SWIG_11)(JNIEnv* env, jclass, jbyteArray data, jint quality, jint location) {
    TRY FingerprintTemplate* result = new FingerprintTemplate();
    result->data = bytesFromJava(env, data);
    result->quality = quality;
    result->fingerLocation = location;
    return address(result);
    CATCH(0)
}

ONYX_JNI(jlong, new_1FingerprintTemplate_1_1SWIG_12)(JNIEnv* env, jclass clazz, jbyteArray data, jint quality) {
    return Java_com_talretor_onyx_coreJNI_new_1FingerprintTemplate_1_1SWIG_11(env, clazz, data, quality, UNKNOWN_FINGER);
}

ONYX_JNI(jlong, new_1FingerprintTemplate_1_1SWIG_13)(JNIEnv* env, jclass, jlong other, jobject) {
    TRY return address(new FingerprintTemplate(*ptr<FingerprintTemplate>(other)));
    CATCH(0)
}

ONYX_JNI(void, delete_1FingerprintTemplate)(JNIEnv*, jclass, jlong fingerprintTemplate) {
    delete reinterpret_cast<FingerprintTemplate*>(fingerprintTemplate);
}

ONYX_JNI(jboolean, FingerprintTemplate_1isEmpty)(JNIEnv* env, jclass, jlong fingerprintTemplate, jobject) {
    TRY return ptr<FingerprintTemplate>(fingerprintTemplate)->data.empty();
    CATCH(true)
}

ONYX_JNI(jbyteArray, FingerprintTemplate_1getData)(JNIEnv* env, jclass, jlong fingerprintTemplate, jobject) {
    TRY return bytesToJava(env, ptr<FingerprintTemplate>(fingerprintTemplate)->data);
    CATCH(nullptr)
}

ONYX_JNI(void, FingerprintTemplate_1setNfiqScore)(JNIEnv* env, jclass, jlong fingerprintTemplate, jobject, jint value) {
    TRY ptr<FingerprintTemplate>(fingerprintTemplate)->nfiqScore = value;
    CATCH()
}

ONYX_JNI(jint, FingerprintTemplate_1getNfiqScore)(JNIEnv* env, jclass, jlong fingerprintTemplate, jobject) {
    TRY return ptr<FingerprintTemplate>(fingerprintTemplate)->nfiqScore;
    CATCH(0)
}

ONYX_JNI(void, FingerprintTemplate_1setFingerLocation)(JNIEnv* env, jclass, jlong fingerprintTemplate, jobject, jint value) {
    TRY ptr<FingerprintTemplate>(fingerprintTemplate)->fingerLocation = value;
    CATCH()
}

ONYX_JNI(jint, FingerprintTemplate_1getFingerLocation)(JNIEnv* env, jclass, jlong fingerprintTemplate, jobject) {
    TRY return ptr<FingerprintTemplate>(fingerprintTemplate)->fingerLocation;
    CATCH(0)
}

ONYX_JNI(void, FingerprintTemplate_1setCustomId)(JNIEnv* env, jclass, jlong fingerprintTemplate, jobject, jstring value) {
    TRY ptr<FingerprintTemplate>(fingerprintTemplate)->customId = stringFromJava(env, value);
    CATCH()
}

ONYX_JNI(jstring, FingerprintTemplate_1getCustomId)(JNIEnv* env, jclass, jlong fingerprintTemplate, jobject) {
    TRY return env->NewStringUTF(ptr<FingerprintTemplate>(fingerprintTemplate)->customId.c_str());
    CATCH(nullptr)
}

ONYX_JNI(jint, FingerprintTemplate_1getQuality)(JNIEnv* env, jclass, jlong fingerprintTemplate, jobject) {
    TRY return ptr<FingerprintTemplate>(fingerprintTemplate)->quality;
    CATCH(0)
}

ONYX_JNI(jint, FingerprintTemplate_1LEFT_1THUMB_1get)(JNIEnv*, jclass) {
    return LEFT_THUMB;
}

// ---- vectors (the Java lists over std::vector)

#define VECTOR_JNI(Name, Element, toJavaElement)                                          \
    ONYX_JNI(jlong, new_1##Name##_1_1SWIG_10)(JNIEnv*, jclass) { return address(new std::vector<Element>()); }          \
    ONYX_JNI(jlong, new_1##Name##_1_1SWIG_11)(JNIEnv*, jclass, jlong n) {                                              \
        return address(new std::vector<Element>((size_t) n));                                                           \
    }                                                                                                                   \
    ONYX_JNI(jlong, new_1##Name##_1_1SWIG_12)(JNIEnv* env, jclass, jlong other, jobject) {                             \
        TRY return address(new std::vector<Element>(*ptr<std::vector<Element>>(other)));                                \
        CATCH(0)                                                                                                        \
    }                                                                                                                   \
    ONYX_JNI(jlong, Name##_1capacity)(JNIEnv* env, jclass, jlong self, jobject) {                                      \
        TRY return (jlong) ptr<std::vector<Element>>(self)->capacity();                                                 \
        CATCH(0)                                                                                                        \
    }                                                                                                                   \
    ONYX_JNI(void, Name##_1reserve)(JNIEnv* env, jclass, jlong self, jobject, jlong n) {                               \
        TRY ptr<std::vector<Element>>(self)->reserve((size_t) n);                                                       \
        CATCH()                                                                                                         \
    }                                                                                                                   \
    ONYX_JNI(jboolean, Name##_1isEmpty)(JNIEnv* env, jclass, jlong self, jobject) {                                    \
        TRY return ptr<std::vector<Element>>(self)->empty();                                                            \
        CATCH(true)                                                                                                     \
    }                                                                                                                   \
    ONYX_JNI(void, Name##_1clear)(JNIEnv* env, jclass, jlong self, jobject) {                                          \
        TRY ptr<std::vector<Element>>(self)->clear();                                                                   \
        CATCH()                                                                                                         \
    }                                                                                                                   \
    ONYX_JNI(jint, Name##_1size)(JNIEnv* env, jclass, jlong self, jobject) {                                           \
        TRY return (jint) ptr<std::vector<Element>>(self)->size();                                                      \
        CATCH(0)                                                                                                        \
    }                                                                                                                   \
    ONYX_JNI(void, Name##_1removeRange)(JNIEnv* env, jclass, jlong self, jobject, jint from, jint to) {                \
        TRY std::vector<Element>& elements = *ptr<std::vector<Element>>(self);                                          \
        if (from < 0 || to > (jint) elements.size() || from > to) {                                                     \
            throw JavaError("java/lang/IndexOutOfBoundsException", "range out of bounds");                              \
        }                                                                                                               \
        elements.erase(elements.begin() + from, elements.begin() + to);                                                 \
        CATCH()                                                                                                         \
    }                                                                                                                   \
    ONYX_JNI(void, delete_1##Name)(JNIEnv*, jclass, jlong self) { delete reinterpret_cast<std::vector<Element>*>(self); } \
    ONYX_JNI(jlong, Name##_1get)(JNIEnv* env, jclass, jlong self, jobject, jint index) {                         \
        TRY std::vector<Element>& elements = *ptr<std::vector<Element>>(self);                                          \
        if (index < 0 || index >= (jint) elements.size()) {                                                             \
            throw JavaError("java/lang/IndexOutOfBoundsException", "index out of bounds");                              \
        }                                                                                                               \
        return toJavaElement(env, elements[index]);                                                                     \
        CATCH(0)                                                                                                        \
    }

// A template from get stays inside the vector (the Java wrapper does not own it).
jlong templateElement(JNIEnv*, FingerprintTemplate& element) { return address(&element); }
// A Mat from get is a new header over the element's data, owned by the Java Mat.
jlong matElement(JNIEnv*, cv::Mat& element) { return address(new cv::Mat(element)); }

VECTOR_JNI(FingerprintTemplateVector, FingerprintTemplate, templateElement)
VECTOR_JNI(MatVector, cv::Mat, matElement)

ONYX_JNI(void, FingerprintTemplateVector_1push_1back)(JNIEnv* env, jclass, jlong self, jobject, jlong element, jobject) {
    TRY ptr<std::vector<FingerprintTemplate>>(self)->push_back(*ptr<FingerprintTemplate>(element));
    CATCH()
}

// Returns the element that was replaced, as a new template owned by the Java wrapper.
ONYX_JNI(jlong, FingerprintTemplateVector_1set)(JNIEnv* env, jclass, jlong self, jobject, jint index, jlong element, jobject) {
    TRY std::vector<FingerprintTemplate>& elements = *ptr<std::vector<FingerprintTemplate>>(self);
    if (index < 0 || index >= (jint) elements.size()) {
        throw JavaError("java/lang/IndexOutOfBoundsException", "index out of bounds");
    }
    FingerprintTemplate* previous = new FingerprintTemplate(elements[index]);
    elements[index] = *ptr<FingerprintTemplate>(element);
    return address(previous);
    CATCH(0)
}

ONYX_JNI(void, MatVector_1push_1back)(JNIEnv* env, jclass, jlong self, jobject, jlong element) {
    TRY ptr<std::vector<cv::Mat>>(self)->push_back(mat(element));
    CATCH()
}

// Returns the element that was replaced, as a Java Mat.
ONYX_JNI(jobject, MatVector_1set)(JNIEnv* env, jclass, jlong self, jobject, jint index, jlong element) {
    TRY std::vector<cv::Mat>& elements = *ptr<std::vector<cv::Mat>>(self);
    if (index < 0 || index >= (jint) elements.size()) {
        throw JavaError("java/lang/IndexOutOfBoundsException", "index out of bounds");
    }
    jobject previous = matToJava(env, elements[index]);
    elements[index] = mat(element);
    return previous;
    CATCH(nullptr)
}
