// JNI side of JavanaNativeInterface: records RGBA cv::Mat frames to a video file and decodes an
// audio file to mono 16-bit samples, both through FFmpeg.
#include <jni.h>

#include <algorithm>
#include <cstring>
#include <mutex>
#include <vector>

#include <opencv2/core.hpp>

extern "C" {
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>
}

namespace {

// The first rate AudioRecorder tries, and so the one AudioPlayer plays at.
const int kPlaybackRate = 44100;

struct VideoEncoder {
    AVFormatContext *format = nullptr;
    AVCodecContext *codec = nullptr;
    AVStream *stream = nullptr;
    AVFrame *frame = nullptr;
    AVPacket *packet = nullptr;
    SwsContext *scaler = nullptr;
    int64_t nextPts = 0;
};

struct AudioDecoder {
    AVFormatContext *format = nullptr;
    AVCodecContext *codec = nullptr;
    SwrContext *resampler = nullptr;
    AVFrame *frame = nullptr;
    AVPacket *packet = nullptr;
    int streamIndex = -1;
    bool ended = false;
    std::vector<int16_t> pending;  // converted samples not handed out yet
    int64_t nextChunk = 0;
};

std::mutex encoderLock;
VideoEncoder *encoder = nullptr;
std::mutex decoderLock;
AudioDecoder *decoder = nullptr;

void freeEncoder(VideoEncoder *e) {
    if (e->format && !(e->format->oformat->flags & AVFMT_NOFILE)) {
        avio_closep(&e->format->pb);
    }
    avformat_free_context(e->format);
    avcodec_free_context(&e->codec);
    av_frame_free(&e->frame);
    av_packet_free(&e->packet);
    sws_freeContext(e->scaler);
    delete e;
}

// Sends frame (null flushes) and writes every packet that is ready.
int encode(VideoEncoder *e, AVFrame *frame) {
    int ret = avcodec_send_frame(e->codec, frame);
    while (ret >= 0) {
        ret = avcodec_receive_packet(e->codec, e->packet);
        if (ret < 0) {
            break;
        }
        av_packet_rescale_ts(e->packet, e->codec->time_base, e->stream->time_base);
        e->packet->stream_index = e->stream->index;
        av_interleaved_write_frame(e->format, e->packet);
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

VideoEncoder *openEncoder(const char *filename, int width, int height, int fps, int bitrate) {
    VideoEncoder *e = new VideoEncoder();
    if (avformat_alloc_output_context2(&e->format, nullptr, nullptr, filename) < 0) {
        freeEncoder(e);
        return nullptr;
    }
    const AVCodec *codec = avcodec_find_encoder(e->format->oformat->video_codec);
    e->stream = avformat_new_stream(e->format, nullptr);
    e->codec = avcodec_alloc_context3(codec);
    e->frame = av_frame_alloc();
    e->packet = av_packet_alloc();
    if (!codec || !e->stream || !e->codec || !e->frame || !e->packet) {
        freeEncoder(e);
        return nullptr;
    }
    e->codec->width = width;
    e->codec->height = height;
    e->codec->pix_fmt = AV_PIX_FMT_YUV420P;
    e->codec->time_base = AVRational{1, fps};
    e->codec->framerate = AVRational{fps, 1};
    if (bitrate > 0) {
        e->codec->bit_rate = bitrate;
    }
    if (e->format->oformat->flags & AVFMT_GLOBALHEADER) {
        e->codec->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    }
    e->frame->format = e->codec->pix_fmt;
    e->frame->width = width;
    e->frame->height = height;
    if (avcodec_open2(e->codec, codec, nullptr) < 0
            || avcodec_parameters_from_context(e->stream->codecpar, e->codec) < 0
            || av_frame_get_buffer(e->frame, 0) < 0
            || (!(e->format->oformat->flags & AVFMT_NOFILE) && avio_open(&e->format->pb, filename, AVIO_FLAG_WRITE) < 0)) {
        freeEncoder(e);
        return nullptr;
    }
    e->stream->time_base = e->codec->time_base;
    if (avformat_write_header(e->format, nullptr) < 0) {
        freeEncoder(e);
        return nullptr;
    }
    return e;
}

void closeEncoder() {
    if (encoder) {
        encode(encoder, nullptr);
        av_write_trailer(encoder->format);
        freeEncoder(encoder);
        encoder = nullptr;
    }
}

void freeDecoder(AudioDecoder *d) {
    avformat_close_input(&d->format);
    avcodec_free_context(&d->codec);
    swr_free(&d->resampler);
    av_frame_free(&d->frame);
    av_packet_free(&d->packet);
    delete d;
}

AudioDecoder *openDecoder(const char *path) {
    AudioDecoder *d = new AudioDecoder();
    const AVCodec *codec = nullptr;
    if (avformat_open_input(&d->format, path, nullptr, nullptr) < 0
            || avformat_find_stream_info(d->format, nullptr) < 0
            || (d->streamIndex = av_find_best_stream(d->format, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) < 0
            || !(d->codec = avcodec_alloc_context3(codec))
            || avcodec_parameters_to_context(d->codec, d->format->streams[d->streamIndex]->codecpar) < 0
            || avcodec_open2(d->codec, codec, nullptr) < 0) {
        freeDecoder(d);
        return nullptr;
    }
    AVChannelLayout in = d->codec->ch_layout;
    if (in.order == AV_CHANNEL_ORDER_UNSPEC) {
        av_channel_layout_default(&in, in.nb_channels);
    }
    AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
    d->frame = av_frame_alloc();
    d->packet = av_packet_alloc();
    if (swr_alloc_set_opts2(&d->resampler, &mono, AV_SAMPLE_FMT_S16, kPlaybackRate,
                            &in, d->codec->sample_fmt, d->codec->sample_rate, 0, nullptr) < 0
            || swr_init(d->resampler) < 0 || !d->frame || !d->packet) {
        freeDecoder(d);
        return nullptr;
    }
    return d;
}

// Appends count input samples (none flushes the resampler) to pending as mono 16-bit.
void convert(AudioDecoder *d, const uint8_t **data, int count) {
    int room = swr_get_out_samples(d->resampler, count);
    size_t old = d->pending.size();
    d->pending.resize(old + std::max(room, 0));
    uint8_t *out = reinterpret_cast<uint8_t *>(d->pending.data() + old);
    int got = swr_convert(d->resampler, &out, room, data, count);
    d->pending.resize(old + std::max(got, 0));
}

// Decodes one more frame into pending; false once the file is used up.
bool decodeMore(AudioDecoder *d) {
    while (!d->ended) {
        int ret = avcodec_receive_frame(d->codec, d->frame);
        if (ret == 0) {
            convert(d, const_cast<const uint8_t **>(d->frame->extended_data), d->frame->nb_samples);
            return true;
        }
        if (ret != AVERROR(EAGAIN)) {
            d->ended = true;
            convert(d, nullptr, 0);
            return true;
        }
        if (av_read_frame(d->format, d->packet) < 0) {
            avcodec_send_packet(d->codec, nullptr);
            continue;
        }
        if (d->packet->stream_index == d->streamIndex) {
            avcodec_send_packet(d->codec, d->packet);
        }
        av_packet_unref(d->packet);
    }
    return false;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_soltavex_javana_nativejni_JavanaNativeInterface_InitEncoder(
        JNIEnv *env, jclass, jstring filename, jint width, jint height, jint fps, jint bitrate) {
    const char *name = env->GetStringUTFChars(filename, nullptr);
    std::lock_guard<std::mutex> guard(encoderLock);
    closeEncoder();
    encoder = openEncoder(name, width, height, fps, bitrate);
    env->ReleaseStringUTFChars(filename, name);
}

// Returns 0 when the frame was taken, negative when no encoder is open or the Mat is empty.
JNIEXPORT jint JNICALL Java_com_soltavex_javana_nativejni_JavanaNativeInterface_PutFrame(
        JNIEnv *, jclass, jlong outFrame) {
    std::lock_guard<std::mutex> guard(encoderLock);
    if (!encoder) {
        return -1;
    }
    // A header copy holds a reference, so the pixels outlive a release on the Java side.
    const cv::Mat source = *reinterpret_cast<cv::Mat *>(outFrame);
    if (source.empty() || source.type() != CV_8UC4) {
        return -1;
    }
    encoder->scaler = sws_getCachedContext(encoder->scaler, source.cols, source.rows, AV_PIX_FMT_RGBA,
                                           encoder->codec->width, encoder->codec->height, AV_PIX_FMT_YUV420P,
                                           SWS_BILINEAR, nullptr, nullptr, nullptr);
    if (!encoder->scaler || av_frame_make_writable(encoder->frame) < 0) {
        return -1;
    }
    const uint8_t *planes[1] = {source.data};
    const int strides[1] = {static_cast<int>(source.step[0])};
    sws_scale(encoder->scaler, planes, strides, 0, source.rows, encoder->frame->data, encoder->frame->linesize);
    encoder->frame->pts = encoder->nextPts++;
    return encode(encoder, encoder->frame) < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_soltavex_javana_nativejni_JavanaNativeInterface_FinalizeEncoder(JNIEnv *, jclass) {
    std::lock_guard<std::mutex> guard(encoderLock);
    closeEncoder();
}

JNIEXPORT void JNICALL Java_com_soltavex_javana_nativejni_JavanaNativeInterface_InitDecoder(
        JNIEnv *env, jclass, jstring path) {
    const char *name = env->GetStringUTFChars(path, nullptr);
    std::lock_guard<std::mutex> guard(decoderLock);
    if (decoder) {
        freeDecoder(decoder);
    }
    decoder = openDecoder(name);
    env->ReleaseStringUTFChars(path, name);
}

// Writes chunk number nextChunk into the Mat while it is at most currentFrame and returns its size
// in bytes; 0 once the chunk is past currentFrame; -1 at the end or with no decoder.
JNIEXPORT jint JNICALL Java_com_soltavex_javana_nativejni_JavanaNativeInterface_GrabFrame(
        JNIEnv *, jclass, jlong currentFrame, jlong nextFrame) {
    std::lock_guard<std::mutex> guard(decoderLock);
    if (!decoder) {
        return -1;
    }
    if (decoder->nextChunk > currentFrame) {
        return 0;
    }
    cv::Mat &out = *reinterpret_cast<cv::Mat *>(nextFrame);
    size_t chunk = out.total() * out.elemSize() / sizeof(int16_t);
    while (decoder->pending.size() < chunk && decodeMore(decoder)) {
    }
    size_t count = std::min(chunk, decoder->pending.size());
    if (count == 0) {
        return -1;
    }
    std::memcpy(out.data, decoder->pending.data(), count * sizeof(int16_t));
    decoder->pending.erase(decoder->pending.begin(), decoder->pending.begin() + count);
    decoder->nextChunk++;
    return static_cast<jint>(count * sizeof(int16_t));
}

JNIEXPORT void JNICALL Java_com_soltavex_javana_nativejni_JavanaNativeInterface_FinalizeDecoder(JNIEnv *, jclass) {
    std::lock_guard<std::mutex> guard(decoderLock);
    if (decoder) {
        freeDecoder(decoder);
        decoder = nullptr;
    }
}

}  // extern "C"
