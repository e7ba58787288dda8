/*
 * Starts a Lottie animation from an asset folder that holds data.json plus an images subfolder.
 * The two-argument form always loops, and any exception while loading or playing is swallowed, so
 * a bad path fails silently.
 */
package com.lannorio.detection.utils;

import com.airbnb.lottie.LottieAnimationView;

public class AnimationLoader {

    public static void loadAnimation(LottieAnimationView lottieAnimationView, String path){
        loadAnimation(lottieAnimationView, path, true);
    }
    public static void loadAnimation(LottieAnimationView lottieAnimationView, String path, boolean shouldLoop){
        try {
            lottieAnimationView.setImageAssetsFolder(path + "/images/");
            lottieAnimationView.setAnimation(path + "/data.json");
            lottieAnimationView.loop(shouldLoop);
            lottieAnimationView.playAnimation();
        }catch (Exception ex){
        }
    }
}
