// Stand-in for ChatKit's MessageContentType (com.stfalcon.chatkit), which is not served for this
// build: only the Image type, which the app's messages implement.
package com.stfalcon.chatkit.commons.models;

/**
 * Kinds of message content beyond text.
 */
public interface MessageContentType extends IMessage {

    /**
     * A message the list shows as a picture when getImageUrl() is not null.
     */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
