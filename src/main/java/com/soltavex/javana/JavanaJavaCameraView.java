/*
 * Exposes the colour effect and preview size settings of the inherited legacy Camera. The getters
 * read its current Parameters, so the camera must be open, and setEffect writes a modified
 * Parameters set back.
 */
package com.soltavex.javana;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.soltavex.camera.CameraBridgeBase;

import java.util.List;

public class JavanaJavaCameraView extends CameraBridgeBase {


    public JavanaJavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getEffect(){
        return camera.getParameters().getColorEffect();
    }

    public List<String> getEffectList(){
        return camera.getParameters().getSupportedColorEffects();
    }

    public Camera.Size getResolution(){
        return camera.getParameters().getPreviewSize();
    }

    public List<Camera.Size> getResolutionList(){
        return  camera.getParameters().getSupportedPreviewSizes();
    }

    public void setEffect(String effect){
        // Parameters are fetched, changed and reapplied as a whole, because setParameters replaces
        // the full set.
        Camera.Parameters  params = camera.getParameters();
        params.setColorEffect(effect);
        camera.setParameters(params);

    }

    /**
     * Only stores the size in inherited fields; the camera is not reconfigured here.
     */
    public void setResolution(Camera.Size resolution){
        resolutionHeight = resolution.height;
        resolutionWidth = resolution.width;
    }

}
