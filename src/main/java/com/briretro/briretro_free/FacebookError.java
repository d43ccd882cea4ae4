package com.briretro.briretro_free;

/**
 * An error answer from a social network call; unchecked, caught beside JSONException.
 */
public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
