// Stand-in for ChatKit's IUser (com.stfalcon.chatkit), which is not served for this build.
package com.stfalcon.chatkit.commons.models;

/**
 * The author of a message. The message list compares getId() with its sender id to tell
 * outgoing from incoming messages, and loads getAvatar() when it is not empty.
 */
public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
