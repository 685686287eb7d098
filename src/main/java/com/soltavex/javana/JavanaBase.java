/*
 * A camera view that hands each camera frame to a client for processing and keeps the processed
 * frame in a shared Mat. Two background threads, started in the constructor, feed those frames and
 * the microphone audio to the static Encoder. onCameraFrame writes matSource under frameLock, and
 * RECORD_THREAD reads it under the same lock, spacing its rounds by the inherited timeLapse.
 * AUDIO_RECORD_THREAD meanwhile pulls 1024-sample blocks from AudioRecorder. Both threads loop
 * while running is true and do work only while recording is true, otherwise checking again every
 * 500 ms. Touches are remapped from surface coordinates to frame coordinates before they reach the
 * client, and release() stops the threads and frees the camera, codec and audio devices.
 */
package com.soltavex.javana;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.soltavex.camera.CameraViewBase.CameraListener;
import com.soltavex.camera.CameraViewBase.FrameSource;
import com.soltavex.javana.audio.AudioPlayer;
import com.soltavex.javana.audio.AudioRecorder;
import com.soltavex.javana.codec.AudioFileDecoder;
import com.soltavex.javana.codec.Encoder;
import com.soltavex.javana.log.Logs;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavanaBase extends JavanaJavaCameraView  implements CameraListener {


    /**
     * Latest processed frame, written by onCameraFrame and read by the record thread; it stays
     * null until initBuffers runs, which is how onCameraViewStarted tells a first start from a
     * restart.
     */
    private  volatile  Mat matSource;
    /** Held while matSource's pixels are rewritten, released or passed to the encoder. */
    private final Object frameLock = new Object();
    /**
     * YUV copy of the image given to setWatermarkerData.
     */
    private Mat watermark;

    private volatile AudioRecorder audioRecorder = null;

    private Thread recordThread = null;
    private Thread audioThread = null;
    private Thread spareThread = null;


    /**
     * Gates the work in both threads; set through setIsRecord.
     */
    private volatile boolean recording = false;
    /**
     * Both thread loops run while this is true; release() clears it, and each thread exits after
     * its current pass.
     */
    private volatile boolean running = false;

    private volatile boolean enabled = true;




    private Mat audioMat = null;

    private AudioPlayer audioPlayer = null;




    /**
     * View size from the first onCameraViewStarted; 0 means not yet seen, and later starts never
     * overwrite it.
     */
    private int initWidth = 0;

    private int initHeight = 0;

    /**
     * Frame size passed to Encoder.start; set by initBuffers.
     */
    public int frameWidth = 0;
    public int frameHeight = 0;


    private volatile OpenCVLoader opencvLoader = null;


    private JavanaClientInterface clientInterface = null;

    public JavanaBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        opencvLoader = new OpenCVLoader();
        recordThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // start marks the beginning of the last putFrame round, and end holds the
                // milliseconds elapsed since then.
                long start = System.currentTimeMillis();
                long end = 0;
                while (running){
                    if(recording){
                    try{
                        if(Encoder.getStarted()) {
                            Logs.Log.logInfo(TAG, "Put frame t = " + (System.currentTimeMillis() - start) + " lapse = " + timeLapse);
                            end = System.currentTimeMillis() - start;
                            // Keeps rounds at least timeLapse ms apart: with timeLapse 100 and 40
                            // ms elapsed, it sleeps 60 ms.
                            if (end < timeLapse) {
                                Logs.Log.logInfo(TAG, "Put frame skipped1");
                                Thread.sleep(timeLapse -end);
                            }
                            start = System.currentTimeMillis();
                            // Keeps calling putFrame while it returns 1 and restarts the timer
                            // once a full timeLapse has passed; any other result ends the round.
                            while(true) {
                                int res;
                                // Holding frameLock keeps onCameraFrame from rewriting matSource,
                                // and onCameraViewStopped from releasing it, during the call.
                                synchronized (frameLock) {
                                    res = Encoder.putFrame(matSource.getNativeObjAddr(), matSource);
                                }
                                if (res == 1) {
                                    end = System.currentTimeMillis() - start;
                                    if (end >= timeLapse) {
                                        start = System.currentTimeMillis();
                                        continue;
                                    }
                                    Logs.Log.logInfo(TAG, "Put frame skipped2");
                                    continue;
                                }
                                break;
                            }
                        }

                    } catch(Exception e){
                        Logs.Log.logInfo(TAG, "Put Error");
                    }
                    }  else try {
                        // Idle check while not recording, so setIsRecord(true) takes effect within
                        // about 500 ms.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Logs.Log.logInfo(TAG, "Stop Audio Record Thread");
            }

        },"RECORD_THREAD");

        audioThread = new Thread(new Runnable() {

            @Override
            public void run() {

                while (running){

                    if(recording){
                    try{


                        // A fresh 1024-sample buffer on each pass; the blocking read waits for
                        // samples, which paces this loop.
                        short[] tempAudio = new short[1024];
                        audioRecorder.read(tempAudio,0,1024);
                        Encoder.writeAudio(tempAudio, 0, 1024);
                        Logs.Log.logInfo(TAG, "Put Audio Success  size = " + AudioRecorder.bufferSize + " value " + tempAudio[1]);

                    } catch(Exception e){
                        Logs.Log.logInfo(TAG, "Put Audio Error");
                    }
                    }else try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        },"AUDIO_RECORD_THREAD");
        // Set before start() because both loops test running first and would exit at once if it
        // were still false.
        running = true;
        recordThread.setPriority(Thread.MAX_PRIORITY);
        recordThread.start();
        audioThread.start();



            setCvCameraViewListener(this);


        setCameraIndex(2);


        // maps touch coordinates from the surface onto the drawn frame
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Without a drawn bitmap there is nothing to map onto, so the event is not
                // consumed.
                if (frameBitmap == null || motionEvent  == null) {
                    return false;
                }
                int x,y;
                // With a scale, the frame is drawn scale times larger and centred. For example, a
                // surface 1080 wide, a bitmap 640 wide and scale 1.5 give an offset of
                // (1080-960)/2 = 60, so a touch at x 540 maps to (540-60)/1.5 = 320.
                if(scale != 0) {
                    x = (int)(((int)motionEvent.getX() - (int)((getHolder().getSurfaceFrame().width() - scale * frameBitmap.getWidth()) / 2.0f))/scale);
                    y = (int)(((int)motionEvent.getY() - (int)((getHolder().getSurfaceFrame().height() - scale * frameBitmap.getHeight()) / 2.0f))/scale);
                }else{
                    // A scale of 0 means the bitmap is drawn unscaled, so only the centring offset
                    // is removed.
                    x = (int)motionEvent.getX() - (getHolder().getSurfaceFrame().width() - frameBitmap.getWidth()) / 2;
                    y = (int)motionEvent.getY() - (getHolder().getSurfaceFrame().height() - frameBitmap.getHeight()) / 2;
                }
                // The event is changed in place so the client receives frame coordinates;
                // returning true consumes it even when there is no client.
                motionEvent.setLocation(x,y);
                if(clientInterface != null){
                    clientInterface.onTouch(motionEvent);
                }
                return true;
            }
        });
        audioRecorder = new AudioRecorder();
    }



    /**
     * Records the frame size, allocates an empty matSource that onCameraFrame fills through copyTo
     * and a 1x1024 16-bit audio buffer, then reports the view size to the client.
     */
    private void initBuffers(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        matSource = new Mat();
        audioMat = new Mat(1, 1024, CvType.CV_16SC1);



        if(clientInterface != null) {
            clientInterface.onViewStarted(width, height);
        }
    }



    /**
     * Drains decoded audio for frameNumber by grabbing blocks while the decoder returns anything
     * other than 0 or -1. Each block goes to the player when bRecord is true, and the method
     * returns the 0 or -1 that ended the loop, or 0 if no decoder is initialized.
     */
    public int playAudio(long frameNumber, boolean bRecord){
        if (AudioFileDecoder.getInitialized()){
            // The player is created lazily and only when output is wanted; with bRecord false it
            // is never touched.
            if(bRecord && audioPlayer == null){
                audioPlayer = new AudioPlayer();
            }
            int nb;
            while(true){
                nb = AudioFileDecoder.grabFrame(frameNumber, audioMat.getNativeObjAddr());
                if (nb == 0){
                    return nb;
                }
                if(bRecord){
                    audioPlayer.write(audioMat, nb);
                }
                Logs.Log.logInfo(TAG, "Play Audio size = " + nb);
                if (nb == -1){
                    return nb;
                }
            }



        }

        return 0;
    }







    @Override
    public Mat onCameraFrame(FrameSource inputFrame) {
        Mat result;
        if(clientInterface != null){

                // The client returns two Mats: index 0, when non-null, becomes the frame for
                // recording, and index 1 is what this method returns to the camera bridge.
                Mat[] matsList = clientInterface.processFrame(inputFrame);
                if( matsList[0] != null){
                    synchronized (frameLock) {
                        // copyTo reallocates matSource to the source's size and type, so the empty
                        // Mat from initBuffers needs no presizing.
                        matsList[0].copyTo(matSource);
                    }
                }
                result = matsList[1];

        }
        else {
                // Without a client the raw RGBA frame is returned and matSource is left as it is.
                result = inputFrame.rgba();
        }



        return result;
    }

    private static final String TAG = "JavanaBase";

    public void disable(){
        enabled = false;
    }


    @Override
    public void onCameraViewStarted(int width, int height) {
        if(initHeight == 0 )
            initHeight = height;
        if(initWidth == 0)
            initWidth = width;
        Logs.Log.logInfo(TAG, "onCameraViewStarted");
        // Only the first start allocates buffers; while matSource is non-null, a restart keeps the
        // existing ones.
        if(matSource == null)
            initBuffers(width, height);

    }

    public void setAudioFile(String audioPath){
        AudioFileDecoder.initDecoder(audioPath);
    }

    public void stopAudio(){
        if(AudioFileDecoder.getInitialized()){
            AudioFileDecoder.release();
        }
    }

    /**
     * Stops the preview and ends any encoding before reopening the camera at w by h. The buffers
     * are then rebuilt from the inherited currentWidth and currentHeight rather than from w and h.
     */
    public void reinit(int w, int h){
        Logs.Log.logInfo(TAG, " re init condition ");
        stopPreview();
        Encoder.finish();
        openCamera(w,h);
        initBuffers(currentWidth, currentHeight);

    }
    /**
     * Uses frameWidth and frameHeight from initBuffers and the sample rate AudioRecorder chose, so
     * call it after the view has started. Frames and audio flow only once setIsRecord(true) has
     * also been called.
     */
    public void startRecording(String fileName){
        Logs.Log.logInfo(TAG, "mFrameRate = " + frameRate);
        Encoder.start(fileName, frameWidth, frameHeight, frameRate, AudioRecorder.sampleRate);

    }

    public void stopRecording(){
        if (Encoder.getStarted()) {
            Encoder.finish();
        }
    }







    @Override
    public void onCameraViewStopped() {
        // Released under frameLock so the record thread is never inside putFrame with a freed Mat.
        synchronized (frameLock) {
            matSource.release();
        }
    }

    public void reinitToViewSize(){
        reinit(getWidth(), getHeight());
    }

    /**
     * The camera is closed first and the encoder and decoder are finished with errors ignored;
     * only then are the threads told to stop and the microphone and player freed.
     */
    public void release(){
        closeCamera();
        try{
        if (Encoder.getStarted()) {
            Encoder.finish();
        }

        if (AudioFileDecoder.getInitialized()){
            AudioFileDecoder.release();
        }}catch(Exception e){

        }
        running = false;
        audioRecorder.release();
        recordThread = null;
        audioThread = null;
        if(audioPlayer != null){
            audioPlayer.stop();
            audioPlayer = null;
        }
    }

    public int getFrameRate(){
        return frameRate;
    }

    public long getTimeLapse() {
        return timeLapse;
    }

    public void setIsRecord(boolean isRecord) {
        this.recording = isRecord;
    }

    @Override
    public void setJavanaClientInterface(JavanaClientInterface client){
        super.setJavanaClientInterface(client);
        clientInterface = client;
    }
    /**
     * matSource is volatile, so the record thread sees the new Mat on its next read.
     */
    public void setMatSource(Mat mat){
        matSource  = mat;
    }



    /**
     * Converts the given BGR image into a new YUV Mat.
     */
    public void setWatermarkerData(Mat mat){
        watermark = new Mat();
        Imgproc.cvtColor(mat, watermark, Imgproc.COLOR_BGR2YUV);
    }




}
