package com.evvario.mraid.adview;

/**
 * Implemented by the caller with the methods that its ads' script calls. AdViewCore hands the
 * object to the ad's page.
 */
public interface JSONUtilityInterface {
}
